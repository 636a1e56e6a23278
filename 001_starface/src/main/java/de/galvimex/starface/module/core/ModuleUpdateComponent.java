package de.galvimex.starface.module.core;

import de.starface.LicenseServerConfiguration;
import de.starface.core.component.StarfaceDependencyInjection;
import de.starface.core.component.annotation.ComponentField;
import de.starface.license.manager.LicenseComponent;
import de.starface.license.manager.ws.beans.VersionWrapper;
import de.starface.license.manager.ws.beans.license.License;
import de.starface.license.manager.ws.generated.module.Availability;
import de.starface.license.manager.ws.generated.module.AvailableUpdate;
import de.starface.license.manager.ws.generated.module.ModuleManager;
import de.starface.license.manager.ws.generated.module.ModuleManagerWebService;
import de.starface.license.manager.ws.generated.module.SfVersion;
import de.galvimex.starface.StarfaceReleaseInfo;
import de.galvimex.starface.module.core.model.Module;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * This component holds the logic for the Module Update.<br>
 * It can make remote calls to the {@link ModuleManager}.
 *
 */
public class ModuleUpdateComponent extends StarfaceDependencyInjection {
	@ComponentField
	ModuleRegistry moduleRegistry;
	@ComponentField
	LicenseComponent licenseComponent;

	/**
	 * Serialises whole download-and-install batches in this instance. The directory is wiped
	 * before a download and after an install, so an overlapping batch could delete or import
	 * another batch's files.
	 */
	private final Object downloadLock = new Object();
	
	public static final File OLD_MODULE_DOWNLOAD_DIR = new File("/root", "tmp-modules-update");
	public static final File MODULE_DOWNLOAD_DIR = new File("/home/starface", "tmp-modules-update");

	/**
	 * This method connects to the Module Manager Web Service and tries to find module updates for the
	 * given {@link VersionWrapper}. It will contact the Web Service and for every module registered in the
	 * {@link ModuleRegistry} it will ask for an available update.<br>
	 * The Method will return a collection of {@link ModuleUpdate}s containing the {@link Module} and its
	 * {@link AvailableUpdate}. Depending on the return value of the {@link AvailableUpdate} the actual update on the
	 * module can be performed.
	 * 
	 * @return Collection of {@link ModuleUpdate} objects describing the {@link Module} registered in the system and the
	 *         {@link AvailableUpdate} if any was found.
	 */
	public Collection<ModuleUpdate> findModuleUpdates(VersionWrapper version, String languageCode)
			throws ModuleUpdateException {
		log.debug("Trying to find module updates for STARFACE " + version);
		final ModuleManager moduleManager = getModuleManagerWebService();
		final SfVersion sfVersion = convertVersionWrapperToSfVersion(version);

		Collection<Module> modules = moduleRegistry.getModules();
		final Collection<ModuleUpdate> updates = new ArrayList<>(modules.size());
		for (Module module : modules) {
			// Internal modules are never sent to the update service.
			if(!module.getInternal()) {
				updates.add(findModuleUpdate(module, moduleManager, sfVersion, languageCode));
			}
		}

		log.debug("Found updates: " + updates);
		return updates;
	}

	private ModuleUpdate findModuleUpdate(Module module, ModuleManager moduleManager, SfVersion sfVersion,
			String languageCode) {
		//the module update service takes int as data type, so better e.g. 2017123100 not 2017123100.0
		final int moduleVersion = (int) module.getVersion();
		final AvailableUpdate update = findAvailableUpdate(module.getId(), moduleVersion, sfVersion, languageCode,
				moduleManager);

		return new ModuleUpdate(module, update);
	}

	/**
	 * Calls
	 * {@link de.starface.license.manager.ws.generated.module.ModuleManager#findAvailableUpdate(String, int, SfVersion, String, String)
	 * } via SOAP. The hardware id of the system is taken from {@link LicenseComponent#getHardwareId()}.
	 *
	 * @return an Update for the given module. The return value does not have to be null.
	 */
	AvailableUpdate findAvailableUpdate(String moduleId, int currentModuleVersion, SfVersion sfVersion,
			String languageCode, ModuleManager moduleManager) {
		final String hardwareId = licenseComponent.getHardwareId();
		return moduleManager.findAvailableUpdate(moduleId, currentModuleVersion, sfVersion, hardwareId, languageCode);
	}

	private SfVersion convertVersionWrapperToSfVersion(VersionWrapper wrapper) {
		SfVersion sfVersion = new SfVersion();
		sfVersion.setMajor(wrapper.getMajorVersion());
		sfVersion.setMinor(wrapper.getMinorVersion());
		sfVersion.setMicro(wrapper.getMicroVersion());
		sfVersion.setBuild(wrapper.getBuildVersion());

		return sfVersion;
	}

	public Collection<ModuleUpdate> findAvailableUpdates(String languageCode) throws ModuleUpdateException {
		return findModuleUpdates(getCurrentVersion(), languageCode);
	}

	/**
	 * @return a {@link VersionWrapper} representing the current version of the system, read from
	 *         {@link StarfaceReleaseInfo#getVersion()}
	 */
	private VersionWrapper getCurrentVersion() {
		return new VersionWrapper(StarfaceReleaseInfo.getVersion());
	}

	/**
	 * @return a {@link SfVersion} representing the current version, read from {@link StarfaceReleaseInfo#getVersion()}
	 */
	SfVersion getCurrentSfVersion() {
		return convertVersionWrapperToSfVersion(getCurrentVersion());
	}

	/**
	 * This Method calls the Module Manager Web Service to look for new Modules.<br>
	 * It then downloads in "/home/starface/tmp-modules-update" the new Module version and writes it to a file.
	 * 
	 */
	public void downloadAvailableModuleUpdates(VersionWrapper version, Locale locale, boolean doInstall)
			throws ModuleUpdateException {
		// With no locale, update texts are requested in English.
		if (locale == null) {
			locale = Locale.ENGLISH;
		}

		final Collection<ModuleUpdate> modules = findModuleUpdates(version, locale.getLanguage());
		final Collection<AvailableUpdate> availableUpdates = new ArrayList<>(modules.size());

		for (ModuleUpdate update : modules) {
			final AvailableUpdate availableUpdate = update.getAvailableUpdate();
			// The service may answer with no update for a module. Such entries are skipped, not
			// treated as errors.
			if (availableUpdate == null) {
				continue;
			}
			if (availableUpdate.getAvailability() == Availability.AVAILABLE) {
				availableUpdates.add(availableUpdate);
			}
		}

		if(!availableUpdates.isEmpty()) {
			synchronized(this.downloadLock) {
				downloadModuleUpdates(availableUpdates, getModuleManagerWebService());
				if(doInstall) {
					installDownloadedModules();
				}
			}
		}
	}

	public void downloadModuleUpdates(Collection<AvailableUpdate> updates, ModuleManager moduleManager) throws ModuleUpdateException {
		// Installation imports every .sfm file in the directory. Wiping it first keeps leftovers
		// from earlier runs out of this batch.
		cleanDownloadDirectory();

		for (AvailableUpdate update : updates) {
			downloadModuleUpdate(update, moduleManager);
		}
	}

	private void downloadModuleUpdate(AvailableUpdate availableUpdate, ModuleManager moduleManager) throws ModuleUpdateException {
		// This only logs and returns, so one unusable entry does not stop the rest of the batch.
		if (availableUpdate.getAvailability() != Availability.AVAILABLE || availableUpdate.getVersion() == null
				|| availableUpdate.getModule() == null) {
			// If there is no update available, exit
			log.warn("Module update is not available, Version or Module is null");
			return;
		}
		try {
			final de.starface.license.manager.ws.generated.module.File file = moduleManager.getFileOfVersion(
					availableUpdate.getModule().getId(), availableUpdate.getVersion().getRevision());
			final File targetFile = new File(MODULE_DOWNLOAD_DIR, file.getFilename());
			// The file name comes from the server. A name such as "../x.sfm" would resolve outside
			// the download directory and is refused before anything is written.
			if (!isInsideDownloadDirectory(targetFile)) {
				log.warn("The downloaded module file name is not valid: " + file.getFilename());
				throw new ModuleUpdateException("The downloaded module file name is not valid: " + file.getFilename());
			}
			// This recreates the directory removed by cleanDownloadDirectory.
			FileUtils.writeByteArrayToFile(targetFile,
					file.getData());
		} catch (IOException e) {
			log.warn("Could not persist the downloaded Module on the hard drive in " + MODULE_DOWNLOAD_DIR.getAbsolutePath()
					+ " " + e.getMessage());
			throw new ModuleUpdateException(e);
		} catch (RuntimeException t) {
			log.warn("An exception occurred while trying to download the module from the server. " + t.getMessage());
			throw new ModuleUpdateException(t);
		}
	}

	private static boolean isInsideDownloadDirectory(File target) throws IOException {
		final Path base = MODULE_DOWNLOAD_DIR.getCanonicalFile().toPath();
		final Path resolved = target.getCanonicalFile().toPath();
		// Path.startsWith compares whole name elements, so
		// "/home/starface/tmp-modules-update2/a.sfm" does not match. The directory itself is
		// rejected as a target.
		return resolved.startsWith(base) && !resolved.equals(base);
	}

	/**
	 * Every import is attempted, and failures are collected rather than stopping the loop. The
	 * directory is wiped even when some imports failed, and the collected exception is thrown only
	 * afterwards.
	 */
	public void installDownloadedModules() throws ModuleUpdateException {
		final Collection<File> modules = getDownloadedModules();
		ModuleUpdateException moduleUpdateException = null;
		for (File moduleFile : modules) {
			try {
				// Passing true lets an existing module be replaced by the downloaded version.
				this.moduleRegistry.importModule(moduleFile.getAbsolutePath(), true);
			} catch (Exception e) {
				log.error("The module update could not be imported. " + moduleFile.getAbsolutePath(), e);
				if(moduleUpdateException == null) {
					moduleUpdateException = new ModuleUpdateException("The module update could not be imported.");
				}
				moduleUpdateException.addNotUpdatedModule(moduleFile.getName());
			}
		}
		cleanDownloadDirectory();
		if(moduleUpdateException != null) {
			throw moduleUpdateException;
		}
	}
	
	/**
	 * Downloads the module update from the license server via a SOAP call and installs the module. The module update is
	 * identified by the given <code>licenseKey</code>, which represents a
	 * {@link License} for a module on the local system. The {@link License} needs to
	 * be of type MODULE or SERVICE and needs to contain a non-empty
	 * {@link License#getForeignLicenseKey()}.
	 *
	 * @throws ModuleUpdateException many things can go wrong. See
	 *           {@link #downloadModuleUpdates(Collection, ModuleManager)}
	 */
	public void downloadAndinstallModuleWithLicenseKey(String licenseKey) throws ModuleUpdateException {
		// Null and blank keys become empty here, so notEmpty rejects them with
		// IllegalArgumentException.
		licenseKey = StringUtils.trimToEmpty(licenseKey);

		Validate.notEmpty(licenseKey, "licenseKey=empty");
		License license = licenseComponent.getLicenseWithKey(licenseKey);

		// Unknown keys fail with NullPointerException from Validate.notNull.
		Validate.notNull(license, "The license with key " + licenseKey + " is not registered.");

		// The same filter as for missing modules applies, so the one excluded module id is refused
		// here too.
		if(!isDownloadableModuleLicense(license)) {
			throw new IllegalArgumentException("The license with key " + licenseKey
					+ " is not of type MODULE or SERVICE, or it is a queue license");
		}
		// The foreign license key is used as the module id on the server.
		final String moduleId = license.getForeignLicenseKey();
		final SfVersion sfVersion = getCurrentSfVersion();
		// We don't need to pass a module version here, because our local module registry doesn't know if the module
		// exists on the system.
		// TODO pass in the actual installed module version here.
		final int moduleVersion = 0;
		final String languageCode = "en";
		
		final ModuleManager moduleManager = getModuleManagerWebService();
		final AvailableUpdate update = findAvailableUpdate(moduleId, moduleVersion, sfVersion, languageCode, moduleManager);

		// Anything other than AVAILABLE aborts before the download directory is touched.
		if(update == null || update.getAvailability() != Availability.AVAILABLE) {
			throw new ModuleUpdateException(
					"The module associated with the given license key is not available for this system.");
		}
		synchronized(this.downloadLock) {
			downloadModuleUpdates(Collections.singletonList(update), moduleManager);
			installDownloadedModules();
		}
	}

	/**
	 * This removes the directory itself, not just its contents, and never throws if deletion
	 * fails.
	 */
	private void cleanDownloadDirectory() {
		FileUtils.deleteQuietly(MODULE_DOWNLOAD_DIR);
	}

	/**
	 * Lists the modules contained in the <code>tmp-modules-update</code> download directory.
	 */
	private Collection<File> getDownloadedModules() {
		Collection<File> downloadedModules = new ArrayList<File>();
		if (MODULE_DOWNLOAD_DIR.exists() && MODULE_DOWNLOAD_DIR.isDirectory()) {
			// A null directory filter means subdirectories are not searched. The ".sfm" suffix
			// match is case-sensitive.
			downloadedModules = FileUtils.listFiles(MODULE_DOWNLOAD_DIR, FileFilterUtils.suffixFileFilter(".sfm"),
					null);
		}
		return downloadedModules;
	}

	/**
	 * Creates a {@link de.starface.license.manager.ws.generated.module.ModuleManager} webservice proxy object.
	 *
	 * @return a running instance of the module manager webservice proxy
	 * @throws ModuleUpdateException if the URL to the module manager is malformed.
	 */
	ModuleManager getModuleManagerWebService() throws ModuleUpdateException {
		try {
			// The host comes from configuration. A value with invalid URI syntax fails here as
			// URISyntaxException. Each call builds a new proxy.
			final URL wsdlUrl = new URI("https://" + LicenseServerConfiguration.getLicenseServer()
					+ "/starface/ModuleManager?wsdl").toURL();
			ModuleManagerWebService moduleManagerService = new ModuleManagerWebService(wsdlUrl,
					new QName("http://ws.manager.module.starface.de/", "ModuleManagerWebService"));
			return moduleManagerService.getModuleManager();
		} catch (MalformedURLException | URISyntaxException e) {
			log.warn("A connection to the ModuleManagerWebService could not be established.");
			throw new ModuleUpdateException(e);
		}
	}
	
	/**
	 * Tries to download and install missing Modules based the server module licenses
	 */
	public void downloadAndInstallMissingModules() {
			License serverLicense = this.licenseComponent.getServerLicense();
		
			if (serverLicense == null)
				return;
			
			SfVersion sfVersion = getCurrentSfVersion();
			
			List<Module> installedModules = moduleRegistry.getModules();
			
			try {
			final ModuleManager moduleManager = getModuleManagerWebService();

			List<AvailableUpdate> modulesToDownload = new ArrayList<AvailableUpdate>();

			for (License child : serverLicense
					.getChildren()) {

				// A module counts as installed when a registry module's id equals the license's
				// foreign key.
				if (isDownloadableModuleLicense(child)
						&& isModuleNotInstalled(installedModules, child)) {

					// Version 0 and English are sent because no installed version exists for a
					// missing module.
					AvailableUpdate update = findAvailableUpdate(
							child.getForeignLicenseKey(), 0, sfVersion, "en",
							moduleManager);

					if (update != null && update.getAvailability() == Availability.AVAILABLE) {
						modulesToDownload.add(update);
					}
				}
			}

			if (!modulesToDownload.isEmpty()) {
				synchronized(this.downloadLock) {
					downloadModuleUpdates(modulesToDownload, moduleManager);
					installDownloadedModules();
				}
			}
			} catch (ModuleUpdateException e) {
				log.error("Could not Download and install missing Modules ", e);
			}
			
	}
	
	private boolean isModuleNotInstalled(
			List<Module> installedModules, License child) {
		
		// StringUtils.equals is null-safe. Keys reaching here are non-empty because of the license
		// filter.
		return installedModules.stream().noneMatch(mod -> StringUtils.equals(mod.getId(), child.getForeignLicenseKey()));
	}
	
	/**
	 * Checks whether the license is a module license with a foreign license key that can be downloaded
	 * @return true if the module of this license can be downloaded, excluding one specific module id
	 */
	private boolean isDownloadableModuleLicense(
			License license) {
		
		// Three conditions must hold: a module license, a non-empty foreign key, and a key other
		// than the one fixed id excluded below.
		return LicenseComponent.isModuleLicense(license)
				&& StringUtils.isNotEmpty(license.getForeignLicenseKey())
				&& !StringUtils.equals(
						"87304610-ccc6-492d-b6ef-6d280bb7e642", license.getForeignLicenseKey());
	}
}
