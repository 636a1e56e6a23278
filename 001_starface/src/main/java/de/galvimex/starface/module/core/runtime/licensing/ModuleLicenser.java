/*
 * Keeps module instances within their license counts and keeps vendor module public keys current.
 * On a license update it installs missing modules, disables enabled instances of modules over
 * their licensed count, and reports invalid queue licenses. The count helpers compare licensed
 * instances from LicenseComponent with instances from ModuleRuntime, except for the queue module,
 * whose usage is its number of queues. startComponent schedules a daily full fetch and a periodic
 * delta fetch of vendor keys, both serialized on MODULE_VENDOR_KEY_SYNC, and shutdownComponent
 * cancels them.
 */
package de.galvimex.starface.module.core.runtime.licensing;

import callhandling.dataservicelayer.postgresql.gateway.ModulePostgreSqlGateway;
import callhandling.dataservicelayer.postgresql.gateway.QueuePostgreSqlGateway;

import de.starface.core.component.StarfaceComponent;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.annotation.LifeCycleManagedByMasterComponent;
import de.starface.core.component.annotation.MasterComponentField;
import de.starface.core.component.concurrent.ExecutorComponent;
import de.starface.core.component.config.ConfigComponent;
import de.starface.core.component.reporting.ReportEvent;
import de.starface.license.manager.LicenseComponent;
import de.starface.license.manager.ws.beans.license.License;
import de.starface.license.manager.ws.beans.license.LicenseType;
import de.starface.license.manager.ws.generated.license.ModulePublicKey;
import de.galvimex.starface.filters.i18nFilter;
import de.galvimex.starface.db.helpers.SystemUtils;
import de.galvimex.starface.module.core.ModuleUpdateComponent;
import de.galvimex.starface.module.core.model.InsufficientModuleLicenseException;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.runtime.LoadedModule;
import de.galvimex.starface.module.core.runtime.LoadedModuleInstance;
import de.galvimex.starface.module.core.runtime.ModuleRuntime;
import de.galvimex.starface.persistence.hibernate.reporting.ReportCategory;
import de.galvimex.starface.persistence.hibernate.reporting.ReportEntry;
import de.galvimex.starface.persistence.hibernate.reporting.ReportPriority;
import de.galvimex.starface.util.Message;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.bushe.swing.event.annotation.EventSubscriber;

@LifeCycleManagedByMasterComponent
public class ModuleLicenser extends StarfaceComponent {
  @MasterComponentField
  private ModuleRuntime                      moduleRuntime;
  @ComponentField
  private LicenseComponent                   licenseComponent;
  @ComponentField
  private ConfigComponent                    configComponent;
  @ComponentField
  private ExecutorComponent                  executorComponent;
  @ComponentField
  private QueuePostgreSqlGateway             queueSqlGateway;
  @ComponentField
  private ModulePostgreSqlGateway            modulePostgreSqlGateway;
  @ComponentField
  private ModuleUpdateComponent              moduleUpdateComponent;

  /**
   * Public lock held by both key fetch tasks, so a full and a delta fetch never update keys at the
   * same time; other code can synchronize on it too.
   */
  public static final Object                 MODULE_VENDOR_KEY_SYNC        = new Object();

  /**
   * Module id whose usage is counted as queues from the database rather than as module instances;
   * also matched against foreign license keys in checkQueueLicenses.
   */
  public static final String                 QUEUE_MODULE_ID               = "87304610-ccc6-492d-b6ef-6d280bb7e642";

  /**
   * Handles kept so shutdownComponent can cancel the scheduled tasks.
   */
  private ScheduledFuture<?>                 vendorModuleKeyChecker24;
  private ScheduledFuture<?>                 vendorModuleKeyCheckerSetup;

  /**
   * The license checks run here only disable instances and publish reports; none re-enables an
   * instance when a license grows.
   */
  @EventSubscriber
  public void onLicenseUpdate(final LicenseComponent.LicenseUpdatedEvent event) {
    this.downloadAndInstallMissingModules();
    this.recheckLicenses();
    this.checkQueueLicenses();
  }

  private void downloadAndInstallMissingModules() {
    this.moduleUpdateComponent.downloadAndInstallMissingModules();
  }

  private void recheckLicenses() {
    for (LoadedModule mod : this.moduleRuntime.getModules()) {
      updateLicenseOf(mod.getObject().getId());
    }
  }

  /**
   * Disables each still-enabled instance of the module while the module is over its limit and
   * publishes a licensing warning report for each one. getLicensesLeft is called again for every
   * instance rather than once before the loop.
   */
  public void updateLicenseOf(final String moduleId) {
    for (LoadedModuleInstance lmi : this.moduleRuntime.getInstances4Module(moduleId)) {
      ModuleInstance instance = lmi.getObject();

      if (!instance.getDisabled()) {
        // Below zero means more enabled instances than licenses; exactly zero is still within the
        // limit. Example: 3 licenses and 4 enabled instances give -1.
        if (getLicensesLeft(instance.getModuleId()) < 0) {
          Locale serverLocale = i18nFilter.getLocale();
          String text = Message.getMessage(serverLocale,
              "de.starface.license.notification.moduleInstanceDeactivated",
              new Object[] { instance.getGUIString() });
          log.info(text);
          instance.setDisabled(true);
          ReportEvent event = new ReportEvent(new ReportEntry(text, text, ReportCategory.LICENSING, ReportPriority.WARNING));
          getEventService().publishAsync(event, log);
        }
      }
    }
  }

  public void recheckLicenseForInstanceUpdate(final ModuleInstance newInstance, final LoadedModuleInstance oldInstance)
      throws InsufficientModuleLicenseException {
    // Less than one means no free license, for example 2 licenses and 2 enabled instances leave 0.
    // A new instance is then saved disabled instead of being rejected. An existing instance
    // switched from disabled to enabled raises InsufficientModuleLicenseException, and one that
    // was already enabled passes unchanged.
    if (getLicensesLeft(newInstance.getModuleId()) < 1) {
      if (oldInstance == null) {
        if (!newInstance.getDisabled()) {
          newInstance.setDisabled(true);
        }
      }
      else {
        if (oldInstance.getObject().getDisabled() && !newInstance.getDisabled()) {
          throw new InsufficientModuleLicenseException();
        }
      }
    }
  }

  /**
   * Licensed count minus used count, possibly negative, or Integer.MAX_VALUE when no license is
   * required. Example: 10 licenses and 7 enabled instances give 3. The queue module is handled
   * even when it is not loaded; any other moduleId must be a loaded module.
   */
  public int getLicensesLeft(final String moduleId) {
    if (this.moduleRuntime.getModule(moduleId) == null && ModuleLicenser.QUEUE_MODULE_ID.equals(moduleId)) {
      return this.licenseComponent.getNumberOfLicensedInstances(moduleId) - this.queueSqlGateway.countAllQueues();
    }

    if (this.moduleRuntime.getModule(moduleId).getObject().getRequiresLicense()) {
      int maxLicenses = this.licenseComponent.getNumberOfLicensedInstances(moduleId);
      int usedLicenses;
      if (QUEUE_MODULE_ID.equals(moduleId)) {
        usedLicenses = this.queueSqlGateway.countAllQueues();
      }
      else {
        usedLicenses = getNumberOfInstances(moduleId, true);
      }
      return maxLicenses - usedLicenses;
    }
    else {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * Returns -1 for an id that is neither loaded nor the queue module, the licensed count for
   * licensed modules, and Integer.MAX_VALUE when no license is required.
   */
  public int getNumberOfAllowedInstances(final String moduleId) {
    if (this.moduleRuntime.getModule(moduleId) == null && ModuleLicenser.QUEUE_MODULE_ID.equals(moduleId)) {
      return this.licenseComponent.getNumberOfLicensedInstances(moduleId);
    }
    else if (this.moduleRuntime.getModule(moduleId) == null) {
      return -1;
    }

    if (this.moduleRuntime.getModule(moduleId).getObject().getRequiresLicense()) {
      return this.licenseComponent.getNumberOfLicensedInstances(moduleId);
    }
    else {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * Unlike getLicensesLeft, this counts disabled instances too, so it tells whether all instances
   * could be enabled. Example: 2 licenses and 3 instances, one disabled, give false. The module
   * must be loaded.
   */
  public boolean isLicenseSufficientFor(final String moduleId) {
    if (this.moduleRuntime.getModule(moduleId).getObject().getRequiresLicense()) {
      int available = this.licenseComponent.getNumberOfLicensedInstances(moduleId);
      int needed = getNumberOfInstances(moduleId, false);
      return needed <= available;
    }
    return true;
  }

  /**
   * Only checks for at least one licensed instance; whether the module requires a license is not
   * considered.
   */
  public boolean hasActiveLicenseFor(String moduleId) {
    return this.licenseComponent.getNumberOfLicensedInstances(moduleId) > 0;
  }

  private int getNumberOfInstances(final String moduleId, final boolean activeOnly) {
    List<LoadedModuleInstance> instances = this.moduleRuntime.getInstances4Module(moduleId);
    int number = 0;
    if (activeOnly) {
      for (LoadedModuleInstance instance : instances) {
        if (!instance.getObject().getDisabled()) {
          number++;
        }
      }
    }
    else {
      number = instances.size();
    }
    return number;
  }

  /**
   * A full fetch asks for keys changed since timestamp 0; otherwise only keys newer than the
   * latest stored vendor timestamp are requested. With no keys returned, nothing is stored and
   * nothing is revalidated.
   */
  private void getVendorModuleKeys(boolean getFullList) {
    long lastModifiedTimestamp = 0;
    if (!getFullList) {
      lastModifiedTimestamp = modulePostgreSqlGateway.getLastModifiedModuleVendorTimestamp();
    }

    List<ModulePublicKey> vendorModuleKeys = licenseComponent.fetchVendorModuleKeysSince(lastModifiedTimestamp);

    if (!vendorModuleKeys.isEmpty()) {
      modulePostgreSqlGateway.updateModulePublicKeys(vendorModuleKeys);
      // Revalidation follows the key update so modules and instances are checked against the new
      // keys.
      moduleRuntime.validateLoadedModulesAndInstances();
    }
  }

  @Override
  protected void shutdownComponent() throws Throwable {
    if (vendorModuleKeyChecker24 != null) {
      // cancel(true) also interrupts a fetch that is running.
      vendorModuleKeyChecker24.cancel(true);
    }

    if (vendorModuleKeyCheckerSetup != null) {
      vendorModuleKeyCheckerSetup.cancel(true);
    }
  }

  @Override
  protected void startComponent() throws Throwable {
    // The key directory is created before the first fetch, which runs with no initial delay.
    SystemUtils.createModuleKeyDir();
    // Full refresh once a day. With scheduleWithFixedDelay, an exception escaping a run suppresses
    // all later runs of that task.
    vendorModuleKeyChecker24 = executorComponent.getScheduledExecutorService().scheduleWithFixedDelay(() -> {
      synchronized (MODULE_VENDOR_KEY_SYNC) {
        getVendorModuleKeys(true);
      }
    }, 0, 1, TimeUnit.DAYS);

    // Delta refresh whose initial delay and period both come from the setup value
    // module.vendor.keys.schedule.time.in.hours, default 6 hours; it is read only here, so a
    // change applies at the next start.
    vendorModuleKeyCheckerSetup = executorComponent
                                                   .getScheduledExecutorService()
                                                   .scheduleWithFixedDelay(() -> {
                                                     synchronized (MODULE_VENDOR_KEY_SYNC) {
                                                       getVendorModuleKeys(false);
                                                     }
                                                   }, configComponent.getSetupValueAsInt("module.vendor.keys.schedule.time.in.hours", 6), configComponent.getSetupValueAsInt("module.vendor.keys.schedule.time.in.hours", 6), TimeUnit.HOURS);
  }

  @Override
  protected boolean startupCondition() {
    return true;
  }

  /**
   * Checks the children of the server license for MODULE licenses keyed to the queue module and
   * reports each invalid one; nothing is disabled here. Without a server license nothing is
   * checked.
   */
  private void checkQueueLicenses() {
    License license = licenseComponent.getServerLicense();
    if (license != null) {
      for (License childLicense : license.getChildren()) {
        boolean typeEquals = LicenseType.typeEquals(childLicense.getType(), "MODULE")
            && StringUtils.equals(childLicense.getForeignLicenseKey(), QUEUE_MODULE_ID);
        if (typeEquals) {
          boolean valid = licenseComponent.isLicenseValid(childLicense);
          if (!valid) {
            Locale serverLocale = i18nFilter.getLocale();
            // The product name is wrapped in double quotes before it goes into the localized
            // message.
            String text = Message.getMessage(serverLocale, "de.starface.license.notification.licenseExpired",
                new Object[] { "\"" + childLicense.getProductName() + "\"" });
            log.info(text);
            ReportEvent reportEvent = new ReportEvent(new ReportEntry(text, text, ReportCategory.LICENSING, ReportPriority.WARNING));
            getEventService().publishAsync(reportEvent, log);
          }
        }
      }
    }
  }

}
