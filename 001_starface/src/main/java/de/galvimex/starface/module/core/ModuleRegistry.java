/*
 * Serves as the facade of the module system: callers go through it to create, edit, import, remove
 * and invoke modules and module instances, and most calls are delegated to the ModuleRuntime
 * sub-component. Any change that touches the module set stops the timer and RPC entry-point
 * executors first and starts them again afterwards, then publishes a change event. A
 * per-call-stage cache of kernel entry points (stageHooks) is rebuilt whenever the runtime reports
 * a change, and each rebuild is pushed to the event gate. On startup the component wires a runtime
 * listener, starts its sub-components, optionally exports an RMI read-only view plus a debug
 * server, and syncs the active AGI service endpoints into the FastAGI handler.
 */
package de.galvimex.starface.module.core;

import callhandling.FastAgiHandler;
import callhandling.dataservicelayer.postgresql.gateway.ServicePostgreSqlGateway;

import de.starface.callhandling.gate.EventGate;
import de.starface.ch.bo.config.actions.ModulesUpdatedAction;
import de.starface.ch.processing.externalService.module.datatypes.WaitingThread;
import de.starface.ch.routing.service.ServiceType;
import de.starface.core.component.StarfaceComponent;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.annotation.SubComponentField;
import de.starface.core.component.config.ConfigComponent;
import de.starface.core.component.events.StarfaceEventService;
import de.starface.core.component.jmx.JmxRmiComponent;
import de.galvimex.commons.comparator.PropertyComparator;
import de.galvimex.starface.StarfaceProductConfiguration;
import de.galvimex.starface.StarfaceReleaseInfo;
import de.galvimex.starface.core.confwriters.modules.ModulesConfWriter;
import de.galvimex.starface.helpers.CallHandlingUtils;
import de.galvimex.starface.module.core.events.ModuleChangeEvent;
import de.galvimex.starface.module.core.events.ModuleInstanceRemovedEvent;
import de.galvimex.starface.module.core.events.ModuleInstanceStateChangedEvent;
import de.galvimex.starface.module.core.events.ModuleRemoveEvent;
import de.galvimex.starface.module.core.management.JMXExporter;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.JaxbPersister;
import de.galvimex.starface.module.core.model.KeyValuePair;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleException;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.ModuleInstanceProject;
import de.galvimex.starface.module.core.model.ModuleInstanceRO;
import de.galvimex.starface.module.core.model.ModuleProject;
import de.galvimex.starface.module.core.model.ModuleRO;
import de.galvimex.starface.module.core.model.ObjectReference;
import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint.CallStage;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.EntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.EntryPointInfo;
import de.galvimex.starface.module.core.model.statement.BeanShellScript;
import de.galvimex.starface.module.core.model.statement.BreakStatement;
import de.galvimex.starface.module.core.model.statement.CommentStatement;
import de.galvimex.starface.module.core.model.statement.ContinueStatement;
import de.galvimex.starface.module.core.model.statement.DelayedForkedFunctionCallStatement;
import de.galvimex.starface.module.core.model.statement.ElseStatement;
import de.galvimex.starface.module.core.model.statement.EvaluableIfStatement;
import de.galvimex.starface.module.core.model.statement.EvaluableWhileLoopStatement;
import de.galvimex.starface.module.core.model.statement.ExitIfChannelDownStatement;
import de.galvimex.starface.module.core.model.statement.ExitStatement;
import de.galvimex.starface.module.core.model.statement.ForEachElementInListStatement;
import de.galvimex.starface.module.core.model.statement.ForEachElementInMapStatement;
import de.galvimex.starface.module.core.model.statement.ImmediatelyForkedCallStatement;
import de.galvimex.starface.module.core.model.statement.RegisterForCallEventsCallStatement;
import de.galvimex.starface.module.core.model.statement.ReturnStatement;
import de.galvimex.starface.module.core.model.statement.SwitchCaseStatement;
import de.galvimex.starface.module.core.model.statement.SwitchDefaultStatement;
import de.galvimex.starface.module.core.model.statement.SwitchStatement;
import de.galvimex.starface.module.core.model.statement.SynchronizedBlockStatement;
import de.galvimex.starface.module.core.model.statement.TypedVariableDefinition;
import de.galvimex.starface.module.core.model.statement.UnRegisterForCallEventsCallStatement;
import de.galvimex.starface.module.core.model.statement.VariableAssignmentStatement;
import de.galvimex.starface.module.core.rmi.IModuleRegistryRemote;
import de.galvimex.starface.module.core.runtime.InvalidModuleException;
import de.galvimex.starface.module.core.runtime.LoadedModule;
import de.galvimex.starface.module.core.runtime.LoadedModuleInstance;
import de.galvimex.starface.module.core.runtime.ModuleRootCodeVerificator;
import de.galvimex.starface.module.core.runtime.ModuleRuntime;
import de.galvimex.starface.module.core.runtime.RPCEntryPointExecutor;
import de.galvimex.starface.module.core.runtime.TimerEntryPointExecutor;
import de.galvimex.starface.module.core.runtime.Validator;
import de.galvimex.starface.module.core.runtime.debug.DebugServerImpl;
import de.galvimex.starface.module.core.runtime.log.ILogger;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.databean.core.InstanceNumberBean;

import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;

import javax.annotation.Nonnull;
import javax.management.MBeanException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModuleRegistry extends StarfaceComponent implements ModuleRegistryMBean {

  /**
   * Builds a new list of fresh statement prototypes on every call, in a fixed order, so callers
   * may modify the result without affecting later calls.
   */
  public static List<ExecutableObject> getLanguageElements() {
    List<ExecutableObject> ret = new ArrayList<ExecutableObject>();

    ret.add(new CommentStatement());
    ret.add(new TypedVariableDefinition());
    ret.add(new VariableAssignmentStatement());
    ret.add(new EvaluableWhileLoopStatement());
    ret.add(new ForEachElementInListStatement());
    ret.add(new ForEachElementInMapStatement());
    ret.add(new EvaluableIfStatement());
    ret.add(new ElseStatement());
    ret.add(new SwitchStatement());
    ret.add(new SwitchCaseStatement());
    ret.add(new SwitchDefaultStatement());
    ret.add(new ReturnStatement());
    ret.add(new ExitStatement());
    ret.add(new ExitIfChannelDownStatement());
    ret.add(new BreakStatement());
    ret.add(new ContinueStatement());
    ret.add(new ImmediatelyForkedCallStatement());
    ret.add(new DelayedForkedFunctionCallStatement());
    ret.add(new SynchronizedBlockStatement());
    ret.add(new BeanShellScript());
    ret.add(new RegisterForCallEventsCallStatement());
    ret.add(new UnRegisterForCallEventsCallStatement());

    return ret;
  }

  /**
   * Numbered sub-component slots; these are the objects that startSubComponents and
   * shutdownSubComponents act on during the component lifecycle.
   */
  @SubComponentField(0)
  private ModuleRuntime moduleRuntime;
  @SubComponentField(1)
  private DebugServerImpl debugServer;
  @SubComponentField(2)
  private JmxRmiComponent jmxRmiComponent;

  /**
   * Used only to look up the AGI service numbers attached to an instance, both when checking for
   * number assignments and when removing them.
   */
  @ComponentField
  private CATConnectorPGSQL catConnectorPGSQL;

  @ComponentField
  private StarfaceEventService starfaceEventService;
  @ComponentField
  private ServicePostgreSqlGateway servicePostgreSqlGateway;

  @ComponentField
  ModuleRootCodeVerificator moduleRootCodeVerificator;

  @ComponentField
  private ConfigComponent configComponent;

  @ComponentField
  private EventGate eventGateService;
  /**
   * Shared writer for the needed-modules configuration; the runtime listener refills it on every
   * start or update and writes it only when it reports a rewrite is needed.
   */
  ModulesConfWriter modulesConfWriter = ModulesConfWriter.getInstance();

  /**
   * Fixed filesystem layout: module definitions, instances and runtime variable data all live in
   * subfolders of this base directory.
   */
  public final static File MODULES_SYSTEM_DIR = new File("/var/starface/module");
  public final static File MODULES_REPO_DIR = new File(MODULES_SYSTEM_DIR, "modules/repo");
  public final static File MODULES_INSTANCE_DIR = new File(MODULES_SYSTEM_DIR, "instances/repo");
  public final static File MODULES_SYSTEM_VAR_DIR = new File(MODULES_SYSTEM_DIR, "var");

  private final Logger log = LogManager.getLogger (getClass());

  /**
   * Fixed module ids treated as built in; isInfoModule also includes this set.
   */
  private static final Set<String> BUILTIN_MODULE_IDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
          "9a405678-c333-405f-9835-2709cfedb466",
          "ed42af49-6376-47d4-9bfd-9e706f6f9a2d",
          "4400eae5-ba50-4b06-813f-d177f6626b26",
          "d39adac7-9a22-47e3-bb29-5cd09d469dc1",
          "469d8af2-415a-4402-ace5-efb706383bd3",
          "e23ff3cc-6f16-4972-9d3c-0872ec3636de",
          "ac4cb7e2-9b5e-4327-b3fd-b74235043391",
          "82693ae4-9188-409c-8920-4151da7a5e4e"
  )));

  public static boolean isBuiltinModule(String moduleId) {
    return BUILTIN_MODULE_IDS.contains(moduleId);
  }

  private static final Set<String> INFO_MODULE_IDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
          "637aa7db-dc01-4b1c-aeb7-acaa9fa19da0",
          "c8fac099-3606-4867-b5bd-3cb3945b70df",
          "92bf8410-720c-44b8-adaa-2392e7b4c034",
          "4bf40cea-1578-4fc7-95cc-6ee986a17c1d",
          "b1fb3bab-7cdd-4fc6-a513-c9b4e6638e16",
          "e3b2caff-bbd0-4579-b46b-b746b516b224",
          "fc351785-e2f2-4755-97fa-81341aabe330",
          "e99ee32c-1203-4f00-8115-f83023b455ed",
          "e99ee32c-1203-4f00-8115-f83023b455ee",
          "6debdfae-c63d-4d99-ac50-6458f4cd3c77",
          "45422a83-ba54-4639-9ab5-41a0c673fc70",
          "dfdb72a2-eaae-4d6d-b085-5a0bb44ddcb2",
          "c0dbb41e-96da-42fa-807d-6cbb1edcbf7f",
          "ef409c69-4b44-4d6d-9d96-02870af2576c",
          "fa335534-a867-4897-868a-b1e5b73402c3"
  )));

  /**
   * Every built-in id counts as an info module too, so this returns true for ids in either set.
   */
  public static boolean isInfoModule(String moduleId) {
    return isBuiltinModule(moduleId) || INFO_MODULE_IDS.contains(moduleId);
  }


  /**
   * Created in startComponent, so any method that stops or starts executors must not run before
   * the component has started.
   */
  protected TimerEntryPointExecutor timerEntryPointExecutor;
  protected RPCEntryPointExecutor rpcEntryPointExecutor;
  protected JMXExporter jmxExporter;

  /**
   * Maps each call stage to an unmodifiable, sorted list of kernel entry points; every read and
   * rebuild synchronizes on this map so a reader never sees a half-built set of stages.
   */
  private final Map<CallStage, List<EntryPointInfo>> stageHooks = new HashMap<CallStage, List<EntryPointInfo>>();

  public void addRegistryListener(IModuleRegistryListener listner) {
    moduleRuntime.addContainerListener(listner);
  }

  public void removeContainerListener(IModuleRegistryListener listner) {
    moduleRuntime.removeContainerListener(listner);
  }

  public Set<String> getNeededAsteriskModules() {
    return moduleRuntime.getNeededAsteriskModules();
  }

  public void callEntryPoint(String instanceId, String entryPointId, String callerChannelName, String channelCount, WaitingThread waitingAgiThread) {
    moduleRuntime.callEntryPoint(instanceId, entryPointId, callerChannelName, channelCount, waitingAgiThread);
  }

  /**
   * Parameter-passing variant that returns the entry point's result map; the flag tells the
   * runtime whether to convert values to XML-RPC types.
   */
  public Map<String, Object> callEntryPoint(String instanceId, String entryPointId, Map<String, Object> params, boolean convertToXmlRpcTypes, String callerChannelName, String channelCount, WaitingThread waitingAgiThread) {
    return moduleRuntime.callEntryPoint(instanceId, entryPointId, params, convertToXmlRpcTypes, callerChannelName, channelCount, waitingAgiThread);
  }

  public ModuleInstanceProject createModuleInstance(String moduleId, String name) throws Exception {
    return moduleRuntime.createModuleInstance(moduleId, name);
  }

  public ModuleInstanceProject createModuleInstance(String moduleId) throws Exception {
    return moduleRuntime.createModuleInstance(moduleId);
  }

  /**
   * Public lookup that hands out a ModuleInstanceRO wrapper, while getInstanceIntern returns the
   * runtime's own object for internal use.
   */
  public ModuleInstance getInstance(String instanceId) {
    ModuleInstance mi = getInstanceIntern(instanceId);

    if (mi == null) {
      return null;
    } else {
      return new ModuleInstanceRO(mi);
    }
  }

  protected ModuleInstance getInstanceIntern(String id) {
    LoadedModuleInstance li = moduleRuntime.getModuleInstance(id);

    if (li == null) {
      return null;
    } else {
      return li.getObject();
    }
  }

  /**
   * Stamps the new module with the product label and release version it was created with, then
   * wraps it as an editable project.
   */
  public ModuleProject createNewModule(String name) {
    Module module = Module.createNewModule();
    module.setName(name);
    module.setCreatedWith(StarfaceProductConfiguration.getProductLabel() + " " + StarfaceReleaseInfo.getVersion());

    return new ModuleProject(module);
  }

  public ModuleProject createNewModule() {
    return createNewModule(moduleRuntime.createNewModuleName());
  }

  /**
   * Wraps each loaded instance of the module in a read-only view; an unknown module id yields
   * whatever list the runtime returns.
   */
  public List<ModuleInstance> getInstances4Module(String moduleId) {
    List<ModuleInstance> ret = new ArrayList<ModuleInstance>();

    for (LoadedModuleInstance lmi : moduleRuntime.getInstances4Module(moduleId)) {
      ret.add(new ModuleInstanceRO(lmi.getObject()));
    }

    return ret;
  }

  public Module getModule(String id) {
    LoadedModule lm = moduleRuntime.getModule(id);

    if (lm == null) {
      return null;
    } else {
      return new ModuleRO(lm.getObject());
    }
  }

  protected Module getModuleIntern(String id) {
    LoadedModule lm = moduleRuntime.getModule(id);

    if (lm == null) {
      return null;
    } else {
      return lm.getObject();
    }
  }

  /**
   * Edits work on a clone, so changes to the returned project do not touch the loaded module until
   * updateModule is called; the clone is validated before it is returned.
   */
  public ModuleProject getModule4Edit(String id) {
    Module mod = getModuleIntern(id);

    if (mod == null) {
      return null;
    } else {
      ModuleProject ret = new ModuleProject(mod.clone());

      Validator.validateModule(ret.getModule(), moduleRuntime, moduleRootCodeVerificator);

      return ret;
    }
  }

  /**
   * Clones the instance, then merges the owning module's input variables into the clone; returns
   * null when either the instance or its module is not loaded.
   */
  public ModuleInstanceProject getInstance4Edit(String id) {
    ModuleInstance inst = getInstanceIntern(id);

    if (inst == null) {
      return null;
    } else {
      inst = inst.clone();
    }

    Module mod = getModuleIntern(inst.getModuleId());

    if (mod == null) {
      return null;
    } else {
      inst.mergeInputVariables(mod.getInputVars(), false);
    }

    return new ModuleInstanceProject(inst);
  }

  /**
   * Starts from the runtime's id/name pairs and swaps in the locale-specific name for each pair
   * that has one; an empty localized name keeps the runtime's name.
   */
  public List<KeyValuePair<String>> getModuleIdsNames(boolean internModules, boolean errorModules, Locale locale) {
    List<KeyValuePair<String>> idsAndNames = moduleRuntime.getModuleIdsNames(internModules, errorModules);

    idsAndNames.forEach(stringKeyValuePair -> {
      String localizedName = getLocalizedNameByModuleId(stringKeyValuePair.getKey(), locale);
      if (!localizedName.isEmpty()) {
        stringKeyValuePair.setValue(localizedName);
      }
    });
    return idsAndNames;
  }

  /**
   * Returns an empty string rather than null for an unknown id, which getModuleIdsNames relies on
   * to leave the original name in place.
   */
  public String getLocalizedNameByModuleId(String id, Locale locale) {
    Module module = this.getModuleById(id);
    if (module != null) {
      return module.getLocalizedName(locale);
    }
    return "";
  }

  /**
   * Every call builds and sorts the full read-only module list and scans it linearly, so repeated
   * lookups cost one full listing each.
   */
  public Module getModuleById(String id) {
    Optional<Module> module = this.getModules().stream().filter(mod -> mod.getId().equals(id)).findFirst();
    return module.orElse(null);
  }

  public List<Module> getModules() {
    ArrayList<Module> ret = new ArrayList<Module>();

    for (LoadedModule lm : moduleRuntime.getModules()) {
      ret.add(new ModuleRO(lm.getObject()));
    }

    // Sorted by the name property through PropertyComparator before returning.
    Collections.sort(ret, new PropertyComparator("name", true));

    return ret;
  }

  /**
   * Executors are stopped around the reload so no timer or RPC entry point fires against modules
   * being replaced.
   */
  public void reload() {
    stopEntryPointExecutor();

    moduleRuntime.reload();

    startEntryPointExecutor();
  }

  /**
   * A null module is ignored; the executors restart in the finally block even when removal throws,
   * but the remove event is published only after a successful removal.
   */
  public void removeModule(Module md) throws ModuleException {
    if (md == null) {
      return;
    }

    stopEntryPointExecutor();

    try {
      moduleRuntime.removeModule(md);
      this.eventService.publish(new ModuleRemoveEvent(md.getId()),this.log);
    } finally {
      startEntryPointExecutor();
    }
  }

  /**
   * The removed event is published after the executors restart and only when the runtime removal
   * did not throw.
   */
  public void removeModuleInstance(ModuleInstance mi) throws ModuleException {
    stopEntryPointExecutor();

    try {
      moduleRuntime.removeModuleInstance(mi.getId());
    } finally {
      startEntryPointExecutor();
    }
    this.eventService.publish(new ModuleInstanceRemovedEvent(mi.getId()),this.log);
  }

  /**
   * Activation is applied in the runtime first; updateModuleInstance then persists the instance,
   * refreshes the service endpoints and publishes the state change.
   */
  public void activateModuleInstance(@Nonnull ModuleInstanceProject instanceProject, boolean activate) throws ModuleException {
    moduleRuntime.activateModuleInstance(instanceProject.getObject(), activate);
    this.updateModuleInstance(instanceProject);
  }

  /**
   * Returns a fresh validated edit copy read back from the runtime, so the caller gets the stored
   * state rather than the project it passed in.
   */
  public ModuleProject updateModule(ModuleProject module) throws ModuleException, IOException {
    stopEntryPointExecutor();

    try {
      moduleRuntime.updateModule(module);
      this.eventService.publish(new ModuleChangeEvent(module.getObject().getId()), this.log);
      return getModule4Edit(module.getObject().getId());
    } finally {
      startEntryPointExecutor();
    }
  }

  /**
   * Returns true as soon as one instance of the given module has at least one AGI service number
   * in the database; false when the module has no instances.
   */
  public boolean existsInstancesWithNumberAssignments(String moduleUUId){

    for(ModuleInstanceRO roInstance : this.getInstalledInstances()){
      if(roInstance.getModuleId().equals(moduleUUId)){
        if (!this.catConnectorPGSQL.getInstanceAGIServices(roInstance.getId()).isEmpty())
          return true;
      }
    }
    return false;
  }

  public void removeAllNumberServiceRelations(String moduleUUId){
    for(ModuleInstanceRO roInstance : this.getInstalledInstances()){
      if(roInstance.getModuleId().equals(moduleUUId)){
        // The numbers are fetched before the service rows are removed, because afterwards the
        // lookup would no longer return them and their phone numbers would not be refreshed.
        List<InstanceNumberBean> currentlyUsedNumbers = this.catConnectorPGSQL.getInstanceAGIServices(roInstance.getId());
        this.servicePostgreSqlGateway.removeModuleService(roInstance.getId());
        for(InstanceNumberBean currentlyUsedNumber : currentlyUsedNumbers){
          if(currentlyUsedNumber != null){
            CallHandlingUtils.updatePhoneNumber(eventService,currentlyUsedNumber.getId());
          }
        }
      }
    }
  }

  /**
   * After the runtime update, the AGI service endpoint set is re-synced and a state event is sent
   * whose flag is true when the instance is not disabled.
   */
  public void updateModuleInstance(ModuleInstanceProject project) throws ModuleException {
    moduleRuntime.updateModuleInstance(project);
    this.updateModuleServicesInDB();
    boolean state = !project.getObject().getDisabled();
    String id = project.getObject().getId();
    this.eventService.publish(new ModuleInstanceStateChangedEvent(id, project.getObject().getGUIString(),state), this.log);
  }

  /**
   * Executors are stopped once for the whole batch; a failing project does not stop the rest, and
   * only the last exception is rethrown after restart, so with three projects where the first and
   * third fail, the second is applied and the third's exception reaches the caller.
   */
  public void updateModuleInstances(List<ModuleInstanceProject> projects) throws ModuleException {
    stopEntryPointExecutor();

    ModuleException exception = null;

    for (ModuleInstanceProject project : projects) {
      try {
        updateModuleInstance(project);
      } catch (ModuleException ex) {
        exception = ex;
      }
    }

    startEntryPointExecutor();

    if (exception != null) {
      throw exception;
    }
  }

  /**
   * Timer executor stops before the RPC one; startEntryPointExecutor starts them in the reverse
   * order.
   */
  public void stopEntryPointExecutor() {
    this.timerEntryPointExecutor.stop();
    this.rpcEntryPointExecutor.stop();
  }

  public void startEntryPointExecutor() {
    this.rpcEntryPointExecutor.start();
    this.timerEntryPointExecutor.start();
  }

  /**
   * For every call stage, recomputes the sorted entry points, stores them read-only, and sends a
   * ModulesUpdatedAction through the event gate so call processing receives the new list; failures
   * there are logged under the given message.
   */
  private void initStageHooks() {
    synchronized (stageHooks) {
      stageHooks.clear();

      for (CallStage stage : CallStage.values()) {
        List<EntryPointInfo> points = getCallProcessingEntryPointsIntern(stage);
        stageHooks.put(stage, Collections.unmodifiableList(points));
        this.eventGateService.executeAction(new ModulesUpdatedAction(points,stage),this.log,"UPDATE Modules Failed");
      }
    }
  }

  public List<ModuleInstanceRO> getInstalledInstances() {
    ArrayList<ModuleInstanceRO> ret = new ArrayList<ModuleInstanceRO>();

    for (LoadedModuleInstance lmi : moduleRuntime.getInstalledInstances()) {
      ret.add(new ModuleInstanceRO(lmi.getObject()));
    }

    return ret;
  }

  public Map<String, Object> invokeFunction(ObjectReference reference, Map<String, String> params) throws Exception {
    return moduleRuntime.invokeFunction(reference, params);
  }

  public void exportModule(String moduleId, File targetFile) throws IOException {
    moduleRuntime.exportModule(moduleId, targetFile);
  }

  /**
   * Returns the runtime's own copied module object, not a read-only wrapper, or null when the
   * runtime produced no copy.
   */
  public Module cloneModule(String moduleId, String password) {
    LoadedModule cloned = moduleRuntime.copyModule(moduleId, password);

    if (cloned != null) {
      return cloned.getObject();
    }

    return null;
  }

  /**
   * Any import failure is logged and rethrown as an MBeanException that carries only the message;
   * the executors are started again in the finally block either way.
   */
  public void importModule(String jarFile, boolean overwrite) throws MBeanException {
    stopEntryPointExecutor();

    try {
      moduleRuntime.importModule(new File(jarFile), overwrite);
    } catch (Exception e) {
      log.error("Import module failed", e);
      throw new MBeanException(null, e.getMessage());
    } finally {
      this.timerEntryPointExecutor.start();
      this.rpcEntryPointExecutor.start();
    }
  }

  /**
   * Reads the module from the jar through the runtime's preload step and returns it; this method
   * itself does not stop the executors or publish an event.
   */
  public Module loadModule(File jarFile) throws InvalidModuleException, IOException {
    return moduleRuntime.preloadModule(jarFile);
  }

  public void exportModuleInstance(String instanceId, File targetFile) throws ModuleException {
    moduleRuntime.exportModuleInstance(instanceId,targetFile);
  }

  /**
   * Dispatches on the runtime type; objects that are neither a Module nor a ModuleInstance are
   * left unvalidated.
   */
  public void validateObject(ExecutableObject obj) {
    if (obj instanceof Module) {
      Validator.validateModule((Module) obj, moduleRuntime, moduleRootCodeVerificator);
    } else if (obj instanceof ModuleInstance) {
      Validator.validate((ModuleInstance) obj, moduleRuntime);
    }
  }

  public ILogger getLogForInstance(String instanceId) {
    return moduleRuntime.getLoggerForInstance(instanceId);
  }

  public List<Level> getAvailableLogLevels() {
    return moduleRuntime.getAvailableLogLevels();
  }

  public void freeze() {
    moduleRuntime.freeze();
  }

  public void unfreeze() {
    moduleRuntime.unfreeze();
  }

  /**
   * Delegates the signature check to the runtime's trust check on the jar at the given path.
   */
  public boolean isGalvimexSigned(String jarFile) throws Exception {
    return moduleRuntime.isModuleTrusted(new File(jarFile));
  }

  /**
   * Read-only remote view of the registry, exported over RMI only when the debug server option is
   * on; every object is sent as compressed JAXB XML bytes.
   */
  private IModuleRegistryRemote moduleRegistryServer = new IModuleRegistryRemote() {
    @Override
    public byte[][] getInstalledInstances() throws RemoteException {
      ArrayList<byte[]> ret = new ArrayList<byte[]>();

      for (LoadedModuleInstance lm : moduleRuntime.getInstalledInstances()) {
        try {
          // A module instance that fails to marshal is logged and dropped, so the returned array
          // can be shorter than the installed list.
          ret.add(marshal(lm.getObject()));
        } catch (Exception e) {
          log.error("Marshalling module instance object failed", e);
        }
      }

      return ret.toArray(new byte[ret.size()][]);
    }

    @Override
    public byte[] getInstance(String instanceId) throws RemoteException {
      LoadedModuleInstance li = moduleRuntime.getModuleInstance(instanceId);

      if (li == null) {
        return null;
      }

      try {
        return marshal(li.getObject());
      } catch (Exception e) {
        log.error("Marshalling module instance object failed", e);

        return null;
      }
    }

    @Override
    public byte[] getModule(String id) throws RemoteException {
      LoadedModule lm = moduleRuntime.getModule(id);

      if (lm == null) {
        return null;
      }

      try {
        return marshal(lm.getObject());
      } catch (Exception e) {
        log.error("Marshalling module object failed", e);

        return null;
      }
    }

    @Override
    public byte[][] getModules() throws RemoteException {
      ArrayList<byte[]> ret = new ArrayList<byte[]>();

      for (LoadedModule lm : moduleRuntime.getModules()) {
        // Internal modules are never sent over the remote interface.
        if (lm.getObject().getInternal()) {
          continue;
        }

        try {
          ret.add(marshal(lm.getObject()));
        } catch (Exception e) {
          log.error("Marshalling module object failed", e);
        }
      }

      return ret.toArray(new byte[ret.size()][]);
    }

    // Serializes with JAXB into a Deflater stream over a byte buffer; closing the stream is needed
    // to flush the last compressed block, otherwise the returned bytes would be cut short.
    private byte[] marshal(ExecutableObject obj) throws JAXBException, IOException {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      OutputStream out = new DeflaterOutputStream(bout);

      JaxbPersister.marshallObject(obj, out);

      out.close();

      return bout.toByteArray();
    }

  };

  /**
   * Returns the list stored by the most recent initStageHooks run for this stage.
   */
  public List<EntryPointInfo> getCallProcessingEntryPoints(CallStage stage) {
    synchronized (stageHooks) {
      return stageHooks.get(stage);
    }
  }

  /**
   * Filters the cached stage hooks by each instance's current disabled flag from the runtime, not
   * by the flag captured when the hooks were built.
   */
  public List<EntryPointInfo> getEnabledModuleInstancesByEntryPoint(CallStage stage){
    List<EntryPointInfo> enabledModuleInstances = new ArrayList<>();
    synchronized (stageHooks) {
      for(EntryPointInfo epInfo : stageHooks.get(stage)) {
        LoadedModuleInstance li = moduleRuntime.getModuleInstance(epInfo.getInstanceId());
        if (!li.getObject().getDisabled()){
          enabledModuleInstances.add(epInfo);
        }
      }
    }
    return enabledModuleInstances;
  }

  /**
   * Returns null both for an unknown instance and for a disabled one.
   */
  public String getModuleNameByInstanceId(String moduleInstanceId){
    LoadedModuleInstance li = moduleRuntime.getModuleInstance(moduleInstanceId);
    if(null != li) {
      if (!li.getObject().getDisabled()){
        return li.getObject().getModuleName();
      }
    }
    return null;
  }

  /**
   * Lists AGI service entry points whose scope maps to the requested service type: USER to user
   * accounts, GROUP to groups, INSTANCE to extensions; scopes not listed in the switch leave the
   * type null and are skipped.
   */
  public Map<String, String> getServiceModuleNamesByType(ServiceType type){
    Map<String, String> serviceModules = new HashMap<>();
    for (LoadedModuleInstance lmi : moduleRuntime.getInstalledInstances()) {
      Module mod = getModule(lmi.getObject().getModuleId());

      if (mod == null) {
        continue;
      }

      for (AGIServiceEntryPoint ep : mod.getAgiServiceEntryPoints(EnumSet.allOf(AGIServiceEntryPoint.ConfigScope.class))) {
        if(ep.getFunctionReference() == null){
          continue;
        }

        ServiceType serviceTypeOfInstance = null;

        switch (ep.getServiceScope()){
          case USER:
            serviceTypeOfInstance = ServiceType.FOR_USER_ACCOUNTS;
          break;
          case GROUP:
            serviceTypeOfInstance = ServiceType.FOR_GROUPS;
          break;
          case INSTANCE:
            serviceTypeOfInstance = ServiceType.FOR_EXTENSION;
          break;
        }

        if(null != serviceTypeOfInstance && serviceTypeOfInstance == type) {
          // Key uses the same "instanceId:entryPointId" format as updateModuleServicesInDB, and
          // the value reads like "Forward (Office)" for entry point Forward on instance Office.
          serviceModules.put(lmi.getObject().getId()+":"+ep.getId(), ep.getName() + " (" + lmi.getObject().getName() + ")");
        }
      }
    }

    return serviceModules;
  }
  /**
   * Collects kernel entry points of every installed instance for one stage; instances whose module
   * is not loaded are skipped.
   */
  private List<EntryPointInfo> getCallProcessingEntryPointsIntern(CallStage stage) {
    List<EntryPointInfo> listForSort = new ArrayList<EntryPointInfo>();

    for (LoadedModuleInstance li : moduleRuntime.getInstalledInstances()) {
      LoadedModule lm = moduleRuntime.getModule(li.getObject().getModuleId());

      if (lm == null) {
        continue;
      }

      for (EntryPoint ep : lm.getObject().getEntryPoints()) {
        if (!(ep instanceof AGIKernelEntryPoint)) {
          continue;
        }

        AGIKernelEntryPoint aep = (AGIKernelEntryPoint) ep;

        if (aep.getStage() == stage) {
          long prio = moduleRuntime.getPriorityForEntryPoint(li.getObject().getId(), ep.getId());

          // A negative stored priority means none was set, so the instance's create time is used
          // instead, which places unprioritized hooks by creation order relative to one another.
          if (prio < 0) {
            prio = li.getObject().getCreateTime();
          }

          EntryPointInfo info = new EntryPointInfo(ep.getId(), lm.getObject().getId(), li.getObject().getId(), lm.getObject().getName(), li.getObject().getName(), stage, prio, li.getObject().getDisabled());

          listForSort.add(info);
        }
      }
    }

    // Order comes from EntryPointInfo's natural ordering.
    Collections.sort(listForSort);

    return listForSort;
  }

  /**
   * Assigns priorities 0, 1, 2, ... in list order, so a three-element list gets 0, 1 and 2; the
   * stage hooks are then rebuilt so call processing sees the new order right away.
   */
  public void setEntryPointsPriority(List<EntryPointInfo> sortedList) throws Exception {
    int prio = 0;

    for (EntryPointInfo info : sortedList) {
      moduleRuntime.setPriorityForEntryPoint(info, prio);

      prio++;
    }

    initStageHooks();
  }

  public Map<String, Map<Object, Object>> getInstanceScopes() {
    return moduleRuntime.getInstanceScopes();
  }

  public Map<String, Map<Object, Object>> getModuleScopes() {
    return moduleRuntime.getModuleScopes();
  }

  /**
   * One line per installed instance, using each instance's toString.
   */
  public String generateInstanceReport() {
    StringBuilder sb = new StringBuilder();

    for (LoadedModuleInstance lmi : moduleRuntime.getInstalledInstances()) {
      sb.append(lmi.getObject().toString()).append('\n');
    }

    return sb.toString();
  }

  @Override
  protected void startComponent() throws Throwable {
    // The executors and the JMX exporter must exist before the listener is added, since the
    // listener calls them as soon as the runtime reports a start.
    this.timerEntryPointExecutor = new TimerEntryPointExecutor(this);
    rpcEntryPointExecutor = new RPCEntryPointExecutor(this);
    jmxExporter = new JMXExporter(moduleRuntime);

    this.moduleRuntime.addContainerListener(new IModuleRegistryListener() {
      @Override
      public void started() {
        timerEntryPointExecutor.stop();
        timerEntryPointExecutor.start();

        rpcEntryPointExecutor.stop();
        rpcEntryPointExecutor.start();
        initStageHooks();
        jmxExporter.export();

        modulesConfWriter.clearNeededModule("STARFACE-Modules");

        for (String module : ModuleRegistry.this.getNeededAsteriskModules()){
          modulesConfWriter.addNeededModule("STARFACE-Modules",module);
        }

        if (modulesConfWriter.getRewriteconfigNeeded()) {
          modulesConfWriter.writeConfig();
        }
      }

      @Override
      public void prepareForShutdown() {
        rpcEntryPointExecutor.stop();
        timerEntryPointExecutor.stop();
      }

      // Removals only rebuild the stage hooks; the executors and the modules configuration are
      // left as they are.
      @Override
      public void moduleInstanceRemoved(ModuleInstance instance) {
        initStageHooks();
      }

      @Override
      public void moduleRemoved(Module module) {
        initStageHooks();
      }

      @Override
      public void moduleInstanceUpdated(ModuleInstance instance) {
        started();
      }

      @Override
      public void moduleUpdated(Module module) {
        this.started();
      }
    });

    try {
      // Timer executor is stopped before the sub-components start, so no timer entry point runs
      // until the runtime's started callback restarts it; startup errors are logged instead of
      // failing the component.
      this.timerEntryPointExecutor.stop();
      this.startSubComponents();
    } catch (Throwable th) {
      log.error("An error occurred while initializing of module system", th);
    }

    // The remote registry view and the debug server are only set up when this option is on, which
    // it is not by default; failing to start the RMI registry then aborts startup.
    if (configComponent.getConfiguration().getBooleanProperty("modules_debug_server_start", false)) {
      if (!jmxRmiComponent.startRmiRegistry(configComponent.getConfiguration())) {
        throw new IllegalStateException("No RMI Registry started");
      }

      Registry reg = jmxRmiComponent.getRmiRegistry();

      if (reg != null) {
        // export module registry server
        try {
          int port = configComponent.getConfiguration().getIntProperty("module_registry_server_port", 3002);

          // Exports the remote view on the configured port, default 3002, and binds it under the
          // interface's class name so clients can find it by that name.
          Remote ref = UnicastRemoteObject.exportObject(moduleRegistryServer, port);
          reg.rebind(IModuleRegistryRemote.class.getName(), ref);

          System.out.println("Module registry server started at port " + port);
        } catch (RemoteException e) {
          log.warn("ModuleRegistry RMI interface exporting failed: " + e.getLocalizedMessage());
        }

        // export debug server
        try {
          componentProvider.start(this.debugServer.getClass());

        } catch (Exception e) {
          log.warn("DebugServer start failed: " + e.getLocalizedMessage());
        }
      } else {
        log.warn("No Module Debug Server started bacause no local RMI Registry found");
      }
    }
    // Runs after the sub-components, so the runtime already holds the installed instances used to
    // build the endpoint set.
    this.updateModuleServicesInDB();
  }
  /**
   * Builds the set of "instanceId:entryPointId" keys for every AGI service entry point that has a
   * function reference and hands it to the FastAGI handler; instances whose module is not loaded
   * contribute nothing.
   */
  private void updateModuleServicesInDB(){
    Set<String> activeModuleEndpoints = new HashSet<String>();
    for (ModuleInstance inst : this.getInstalledInstances()) {
      Module mod = this.getModule(inst.getModuleId());
      if (mod == null) {
        continue;
      }

      for (AGIServiceEntryPoint ep : mod.getAgiServiceEntryPoints(EnumSet.allOf(AGIServiceEntryPoint.ConfigScope.class))) {
        if(ep.getFunctionReference() == null){
          continue;
        }
        activeModuleEndpoints.add(inst.getId()+":"+ep.getId());
      }
    }

    StarfaceComponentProvider.getInstance().fetch(FastAgiHandler.class).updateModuleServicesOnStartup(activeModuleEndpoints);
  }
  @Override
  protected boolean startupCondition() {
    return true;
  }

  @Override
  protected void shutdownComponent() throws Throwable {
    // Executors stop before the sub-components shut down, so no entry point fires against a
    // runtime that is being torn down; JMX is unexported last.
    this.rpcEntryPointExecutor.stop();
    this.timerEntryPointExecutor.stop();
    this.shutdownSubComponents();
    this.jmxExporter.unexport();
  }

  /**
   * Takes the text between the first "(" and the next "(" within the part before the first ":";
   * for "Label(abc:def" the parts are "Label(abc" and "def", then "Label" and "abc", giving "abc".
   * A null or empty name, a name without ":", or one without "(" before the first ":" yields an
   * empty Optional.
   */
  public static Optional<String> extractInstanceId(String callServiceName){
    if (StringUtils.isEmpty(callServiceName)){
      return Optional.empty();
    }

    String[] parts = callServiceName.split(":");
    if (parts.length > 1) {
      String[] onlyId = parts[0].split("\\(");

      if (onlyId.length > 1){
        String instanceId = onlyId[1];
        return Optional.of(instanceId);
      }
    }
    return Optional.empty();
  }
}
