/*
 * Loads modules and their instances from repository directories into a swappable in-memory
 * snapshot, runs instance entry-point functions on the caller's thread, and handles creating,
 * updating, removing, importing, exporting and copying modules and instances. startComponent
 * prepares the key store, directories, sub components, a call reaper thread, the thread manager
 * and the Derby persister, then initImpl builds a fresh LoadedData, publishes it and runs
 * validation, licensing and cleanup. After a load or change, the code notifies registered
 * listeners and may start the matching life-cycle entry points, sometimes on background threads. A
 * shared shutdown flag makes many public methods return empty results or throw once
 * shutdownComponent has started. Calls in progress are tracked in activeCalls so the reaper and
 * shutdown can interrupt their threads.
 */
package de.galvimex.starface.module.core.runtime;

import callhandling.dataservicelayer.postgresql.gateway.ModuleChatbotPostgreSqlGateway;
import callhandling.dataservicelayer.postgresql.gateway.ServicePostgreSqlGateway;

import de.starface.callhandling.Callhandling;
import de.starface.callhandling.model.config.GlobalLineConfiguration;
import de.starface.ch.processing.externalService.module.datatypes.WaitingThread;
import de.starface.ch.processing.model.data.config.GlobalRoutingConfiguration;
import de.starface.ch.processing.routing.api.CallRoutingApi;
import de.starface.ch.routing.bo.api.CallRoutingException;
import de.starface.ch.routing.tracking.CallRoutingContextStore;
import de.starface.ch.support.SupportLog;
import de.starface.core.component.StarfaceComponent;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.annotation.LifeCycleManagedByMasterComponent;
import de.starface.core.component.annotation.MasterComponentField;
import de.starface.core.component.annotation.SubComponentField;
import de.starface.core.component.events.StarfaceEventService;
import de.starface.integration.openfire.AccountService;
import de.galvimex.commons.util.FileUtil;
import de.galvimex.commons.util.concurrent.ThreadManager;
import de.galvimex.starface.CATManager;
import de.galvimex.starface.StarfaceProductConfiguration;
import de.galvimex.starface.StarfaceReleaseInfo;
import de.galvimex.starface.helpers.CallHandlingUtils;
import de.galvimex.starface.helpers.failover.FailoverComponent;
import de.galvimex.starface.module.core.IModuleRegistryListener;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ErroneousModuleException;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.IHasSourceCode;
import de.galvimex.starface.module.core.model.KeyValuePair;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleException;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.ModuleInstanceProject;
import de.galvimex.starface.module.core.model.ModuleProject;
import de.galvimex.starface.module.core.model.ObjectReference;
import de.galvimex.starface.module.core.model.ProjectAbstract;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.dataType.BooleanType;
import de.galvimex.starface.module.core.model.dataType.NumberType;
import de.galvimex.starface.module.core.model.dataType.StringType;
import de.galvimex.starface.module.core.model.entryPoint.EntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.EntryPointInfo;
import de.galvimex.starface.module.core.model.entryPoint.LifeCycleEntryPoint;
import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.Resource;
import de.galvimex.starface.module.core.model.statement.AbstractFunctionCallStatement;
import de.galvimex.starface.module.core.runtime.db.DerbyDataSource;
import de.galvimex.starface.module.core.runtime.io.ModuleImporterExporter;
import de.galvimex.starface.module.core.runtime.io.ModuleInstancePersister;
import de.galvimex.starface.module.core.runtime.io.ModulePersister;
import de.galvimex.starface.module.core.runtime.licensing.ModuleLicenser;
import de.galvimex.starface.module.core.runtime.log.ILogger;
import de.galvimex.starface.module.core.runtime.log.LogComponent;
import de.galvimex.starface.module.core.runtime.persistence.DerbyPersister;
import de.galvimex.starface.module.core.runtime.persistence.IPersister;
import de.galvimex.starface.module.core.runtime.persistence.PersistenceException;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.databean.core.InstanceNumberBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The master component drives start and stop through startComponent and shutdownComponent; state
 * is split between the volatile loadedData snapshot, per-module and per-instance scope maps, and
 * the list of active calls.
 */
@LifeCycleManagedByMasterComponent
public class ModuleRuntime extends StarfaceComponent {

    /**
     * Id of the only module whose instances loadInstances leaves enabled while the PBX is in
     * passive failover mode; instances of any other module are disabled at load time then.
     */
    private static final String REDUNDANCE_MODULE_ID = "c0dbb41e-96da-42fa-807d-6cbb1edcbf7f";

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000 = 86,400,000); the call reaper interrupts the
     * caller thread of any entry-point call that has been running longer than this.
     */
    private static final long INTERRUPT_TIMEOUT = TimeUnit.DAYS.toMillis(1);

    /**
     * Persister scope for entry-point priorities; keys inside it have the form instanceId + "_" +
     * entryPointId.
     */
    private static final String ENTRY_POINTS_PRIORITY_SCOPE = "ENTRY_POINTS_PRIORITY_SCOPE";

    /**
     * Core thread count of the scheduled executor created for each call environment; because core
     * threads may time out, an idle pool shrinks back to no threads.
     */
    public static final int CORE_POOL_SIZE = 64;

    /**
     * Snapshot of everything loaded, keyed by module id and by instance id; initImpl fills a new
     * one and then swaps the reference, so readers see the old or the new maps as a whole, while
     * single changes write into the current maps directly.
     */
    protected static class LoadedData {
        Map<String, LoadedModule> id2Module = new ConcurrentHashMap<>(100, 0.75f, 2);
        Map<String, LoadedModuleInstance> id2Instance = new ConcurrentHashMap<>(100, 0.75f, 2);
    }

    /**
     * Static map shared by every runtime object and exposed as the live map; nothing in this class
     * clears it on reload or shutdown.
     */
    private static final ConcurrentHashMap<Object, Object> SYSTEM_SCOPE_VARIABLES = new ConcurrentHashMap<Object, Object>();

    @MasterComponentField
    private ModuleRegistry moduleRegistry;

    /**
     * Sub component 0, started and stopped with this component; it updates a module's license
     * after each load and rechecks licensing when an instance is saved.
     */
    @SubComponentField(0)
    protected ModuleLicenser moduleLicenser;

    /**
     * Sub component 1; it supplies one logger per instance id, whose level is set when an instance
     * is saved and which is closed when the instance is removed.
     */
    @SubComponentField(1)
    protected LogComponent logComponent;


    /**
     * Chat account service; removeModuleInstanceImpl deletes the account of an instance that is
     * registered as a chat bot.
     */
    @ComponentField
    AccountService openfireAccountServices;
    /**
     * Database gateway asked whether an instance is a chat bot and used to delete that record on
     * instance removal.
     */
    @ComponentField
    private ModuleChatbotPostgreSqlGateway moduleChatbotPostgresSqlGateway;
    /**
     * Database gateway whose module service row is deleted for every removed instance.
     */
    @ComponentField
    private ServicePostgreSqlGateway servicePostgreSqlGateway;
    /**
     * Database connector that lists an instance's AGI service numbers and updates user numbers
     * once those services are gone.
     */
    @ComponentField
    protected CATConnectorPGSQL catConnectorPGSQL;
    /**
     * Checks a module before an instance is created from it and is passed to every
     * Validator.validateModule call.
     */
    @ComponentField
    ModuleRootCodeVerificator moduleRootCodeVerificator;

    /**
     * Hands out the live static map, so writes by any caller are visible to all modules.
     */
    public static ConcurrentHashMap<Object, Object> getSystemScopeVariables() {
        return SYSTEM_SCOPE_VARIABLES;
    }

    /**
     * Fetched from the component provider when the object is built; logCallModification writes to
     * it under the call's initial channel count.
     */
    private final SupportLog supportLog = StarfaceComponentProvider.getInstance()
            .fetch(SupportLog.class);

    /**
     * Bookkeeping for one running callEntryPoint; the reaper and shutdownComponent use
     * callerThread to interrupt it, and initialChannelCount stays "----" when the caller passed no
     * count.
     */
    class ActiveCall {
        String initialChannelCount = "----";
        String initialChannelName;

        String callerChannelName;
        Thread callerThread;
        long time;
    }

    protected final Logger log = LogManager.getLogger(getClass());
    private File modulesRepoDir;
    private File instancesRepoDir;
    /**
     * Copy-on-write list, so the dispatch loops iterate a fixed snapshot and a listener may
     * register or unregister while an event is being delivered.
     */
    private final CopyOnWriteArrayList<IModuleRegistryListener> containerListeners = new CopyOnWriteArrayList<IModuleRegistryListener>();
    /**
     * Derby-backed store created in startComponent; it holds entry-point priorities, module data
     * removed on module deletion, and instance data when the owning module is not loaded.
     */
    private IPersister persister;

    private DerbyDataSource dataSource;

    /**
     * Volatile so that the new snapshot published by initImpl is seen by all threads without
     * further locking.
     */
    private volatile LoadedData loadedData = new LoadedData();

    /**
     * Left null when loading the key store fails; isModuleTrusted then rejects every jar.
     */
    private KeyStore keyStore;
    private CopyOnWriteArrayList<IExecuteListener> executeListeners = new CopyOnWriteArrayList<IExecuteListener>();
    /**
     * Module id to module-scope variables; entries are created lazily by createRuntimeEnvironment
     * and dropped by updateModule and removeModule, so the next call after such a change starts
     * with an empty scope.
     */
    private final Map<String, Map<Object, Object>> moduleScopes = new Hashtable<String, Map<Object, Object>>();
    /**
     * Instance id to instance-scope variables, with the same lazy creation; updateModuleInstance
     * and removeModuleInstanceImpl drop an entry.
     */
    private final Map<String, Map<Object, Object>> instanceScopes = new Hashtable<String, Map<Object, Object>>();
    /**
     * Created in startComponent; groups threads by instance id or module id so that removals can
     * stop every thread of an instance or module.
     */
    protected ThreadManager threadManager;
    /**
     * Set once by shutdownComponent; getAndSet there ensures the teardown steps run only for the
     * first caller.
     */
    private AtomicBoolean shutdown = new AtomicBoolean(false);
    /**
     * Tracks whether freeze has run without a matching unfreeze, so each of them acts once per
     * transition.
     */
    private boolean dbFrozen;
    private Thread callReaperThread;
    /**
     * Guarded by synchronizing on the list itself, by callEntryPoint, the reaper and
     * shutdownComponent.
     */
    private final List<ActiveCall> activeCalls = new ArrayList<ActiveCall>();

    /**
     * Runs one entry point of an instance on the caller's thread and returns its output variables
     * by name in declaration order. Only the shutdown and blank-id checks throw; every later
     * failure is logged and the map is returned as filled so far, which is empty unless the output
     * loop had begun. A disabled instance also yields an empty map without running anything.
     */
    public Map<String, Object> callEntryPoint(String instanceId, String entryPointId,
                                              Map<String, Object> params,
                                              boolean convertToXmlRpcTypes, String callerChannelName, String channelCount,
                                              WaitingThread waitingAgiThread) {


        if (shutdown.get()) {
            throw new IllegalStateException("ModuleRuntime is shutting down");
        }
        if (StringUtils.isBlank(instanceId)) {
            throw new IllegalArgumentException("InstanceId is empty");
        }

        Map<String, Object> output = new LinkedHashMap<String, Object>();
        // A fresh token per call; it is attached to the caller's channel once the environment
        // exists, and the same token is passed to the removal in the outer finally.
        UUID createdModuleAccessToken = UUID.randomUUID();
        CallRoutingApi callRoutingApi = StarfaceComponentProvider.getInstance()
                .fetch(CallRoutingApi.class);
        Thread callerThread = Thread.currentThread();
        // The thread is renamed during the call; the old name is restored in the outer finally.
        String threadNameOld = Thread.currentThread().getName();
        RuntimeEnvironmentImpl context = null;


        LoadedModuleInstance mInstance = null;
        // Built before the try so the outer finally can always remove it, even when lookup fails
        // before registration.
        ActiveCall activeCall = new ActiveCall();
        activeCall.time = System.currentTimeMillis();
        activeCall.callerThread = callerThread;
        activeCall.callerChannelName = callerChannelName;
        activeCall.initialChannelName = callerChannelName;
        if (channelCount != null) {
            activeCall.initialChannelCount = channelCount;
        }

        try {
            // A missing instance throws a plain Exception, which the Throwable handler below logs,
            // so the caller still gets the empty map.
            mInstance = loadedData.id2Instance.get(instanceId);
            if (mInstance == null) {
                throw new Exception("No module instance found: " + instanceId);
            }
            // Returns before the call is registered in activeCalls; the outer finally still runs
            // and its removals find nothing to undo.
            if (mInstance.getObject().getDisabled()) {
                log.info("Skipping entry point call, because instance '" + mInstance.getObject()
                        + "' is disabled");
                return output;
            }

            LoadedModule loadedModule = loadedData.id2Module.get(mInstance.getObject()
                    .getModuleId());
            if (loadedModule == null) {
                throw new ModuleNotFoundException(mInstance.getObject().getModuleId());
            }

            Module module = loadedModule.getObject();

            if (log.isDebugEnabled()) {
                log.debug("Calling module: " + module.getName());
            }

            EntryPoint entryPoint = module.getEntryPointById(entryPointId);
            if (entryPoint == null) {
                throw new ModuleException("No called entry point found in module '"
                        + module.getName() + "'");
            }

            // getLoadedFunction also returns null while shutting down, which is why the Throwable
            // handler stays silent for FunctionNotFoundException once shutdown has begun.
            LoadedFunction lf = getLoadedFunction(entryPoint.getFunctionReference());
            if (lf == null) {
                throw new FunctionNotFoundException(entryPoint.getFunctionReference());
            }

            context = createRuntimeEnvironment(loadedModule, mInstance, entryPoint, callerChannelName,
                    waitingAgiThread);
            // Instance ids the routing layer wants ignored for this channel are copied into the
            // environment before the function runs.
            context.setIgnoreModuleInstanceIds(callRoutingApi
                    .getIgnoreModuleInstanceIds(callerChannelName));
            context.setModuleAccessToken(createdModuleAccessToken);
            callRoutingApi.setCurrentModuleAccessTokenToChannel(callerChannelName,
                    createdModuleAccessToken);

            if (log.isTraceEnabled()) {
                log.trace("Entry point function called: " + lf);
            }

            // Registered only after every lookup succeeded, so the reaper sees only calls that
            // actually execute a function.
            synchronized (activeCalls) {
                activeCalls.add(activeCall);
            }

            // Thread name is module.instance.entryPoint; for module "Ivr", instance "IvrInstance"
            // and entry point "Start" it becomes "Ivr.IvrInstance.Start". Failures to rename are
            // ignored.
            try {
                String threadNameNew = module.getName() + "."
                        + mInstance.getObject().getName()
                        + "." + entryPoint.getName();
                Thread.currentThread().setName(threadNameNew);
            } catch (Exception ign) {
            }
            // Adds the caller thread to the instance's group, so stopping threads for this
            // instance id during a removal can reach this call.
            threadManager.addThread(mInstance.getObject().getId(),
                    Thread.currentThread());
            long invokeTime = System.currentTimeMillis();

            try {

                // Each declared input is looked up by its name in params and defined by its id; a
                // missing name defines the variable as null. A Date becomes its epoch
                // milliseconds, so one second after the epoch is stored as 1000L.
                for (Variable inputVar : lf.getObject().getInputVars()) {
                    Object value = params.get(inputVar.getName());

                    if (value instanceof Date) {
                        value = ((Date) value).getTime();
                    }

                    context.getLocalNamespace().defineVariable(inputVar.getId(),
                            value);
                }
                // The module picks the executor: a class-backed function runs its Java class.
                lf.invoke(context);

                // Reached only when invoke returns normally; an ExitException from the function is
                // swallowed below and skips this loop, leaving output empty.
                for (Variable outputVar : lf.getObject().getOutputVars()) {

                    Object value = context.getLocalNamespace().getVariableValue(outputVar.getId());

                    // Conversion happens only on request; the lifecycle path passes false and gets
                    // raw values.
                    if (convertToXmlRpcTypes) {
                        value = convertToXmlRpcType(outputVar, value);
                    }
                    output.put(outputVar.getName(), value);
                }

            } catch (ExitException ee) {
                // done
            } finally {
                // Closes the local namespace's closeable variables whether the function returned,
                // exited or threw.
                context.getLocalNamespace().closeCloseableVars();
                log.trace("Execution of entry point function completed in "
                        + (System.currentTimeMillis() - invokeTime) + "ms");
                // A call the environment marks as modified gets a support log entry under the
                // call's initial channel count.
                if (context.isCallModified()) {
                    logCallModification(mInstance, activeCall);
                }
            }
        } catch (CallRoutingException routingException) {
            // Routing exceptions are logged at info with their message only; the full cause goes
            // to the instance log when an environment exists.
            log.info(routingException.getMessage());
            if (context != null) {
                context.getLog().info("Cause: ", routingException);
            }
            return output;
        } catch (IllegalArgumentException ae) {
            // IllegalArgumentException is logged as an error with its message; the stack goes only
            // to the instance log.
            log.error("Module Runtime " + ae.getMessage());
            if (context != null) {

                context.getLog().error("Cause: ", ae);
            }
            return output;
        } catch (Throwable th) {
            // During shutdown a function that can no longer be found is expected, so the call ends
            // quietly.
            if (shutdown.get() && th instanceof FunctionNotFoundException) {
                return output;
            }
            try {
                // Builds one error report: the instance (or the raw id if it was never found),
                // exception class and message, the source with numbered lines when the exception
                // carries source, and the function call stack.
                StringBuilder sb = new StringBuilder(
                        "An error occurred while executing of module instance "
                                + (mInstance == null ? instanceId : mInstance.getObject().toString()));

                sb.append("Exception: ").append(th.getClass().getName());
                sb.append("\nMessage: ").append(th.getMessage());

                if (th instanceof IHasSourceCode) {

                    sb.append("\n======== source code =========\n");
                    sb.append(numerateLines(((IHasSourceCode) th).getSourceCode()));
                    sb.append("\n==============================\n");
                }

                if (context != null) {
                    sb.append("\n======== Functions call stack ========\n");

                    // The stack elements are copied before reversing so the invocation info's own
                    // collection is left unchanged.
                    List<ExecutableObject> functionCallStack = new ArrayList<ExecutableObject>(
                            context.getInvocationInfo().getAllCallstackElements());
                    Collections.reverse(functionCallStack);

                    functionCallStack.forEach(func -> sb.append(func).append('\n'));

                    context.getLog().error(sb.toString());
                    context.getLog().error("Cause: ", th);

                }
                log.error(sb.toString());
                log.error("Cause: ", th);
                // A root cause recorded on the environment is logged separately to both logs.
                if (context != null && context.getRootCause() != null) {
                    context.getLog().error("\nRoot cause: ", context.getRootCause());
                    log.error("\nRoot cause: ", context.getRootCause());
                }
            } catch (Throwable th2) {
                th.printStackTrace();
                log.error("", th2);
            }
            return output;
        } finally {
            // Cleanup runs on every path, including the disabled-instance return: deregister the
            // call, drop the thread from the instance group, complete the environment, restore the
            // thread name and detach the token.
            synchronized (activeCalls) {
                activeCalls.remove(activeCall);
            }
            if (mInstance != null) {
                threadManager.removeThread(mInstance.getObject().getId(),
                        callerThread);
            }
            if (context != null) {
                context.completeExecution();
            }
            Thread.currentThread().setName(threadNameOld);

            callRoutingApi.removeCurrentModuleAccessTokenOfChannel(callerChannelName, createdModuleAccessToken);

        }
        return output;
    }

    /**
     * Maps a value to the Java type used for the declared variable type: numbers become Double
     * (Integer 5 becomes 5.0), strings and booleans are normalised, lists and maps are cast, and a
     * DATE_TIME number of milliseconds becomes a Date, so 1000 gives one second after the epoch.
     */
    private Object convertToXmlRpcType(Variable variable, Object value) {
        switch (variable.getType()) {
            case NUMBER:
                value = NumberType.castToNumber(value).doubleValue();
                break;
            case STRING:
                value = StringType.toString(value);
                break;
            case BOOLEAN:
                value = BooleanType.castToBoolean(value);
                break;
            case LIST:
            case MAP:
                value = variable.getType().cast(value);
                break;
            case DATE_TIME:
                value = new Date(NumberType.castToNumber(value).longValue());
                break;
            case ASTERISK_SOUND_FILE:
            case SNOM_SOUND_FILE:
            case TIPTEL_SOUND_FILE:
            case FILE_RESOURCE:
                value = variable.getType().cast(value);
            default:
                value = StringType.toString(value);
                break;
        }
        return value;
    }


    /**
     * Writes an info line naming the module and instance under the channel count captured at call
     * start.
     */
    private void logCallModification(LoadedModuleInstance moduleInstance, ActiveCall call) {
        supportLog.writeLogEntryInfo(
                call.initialChannelCount,
                "Module \"" + moduleInstance.getObject().getModuleName() + "\" " +
                        "instance " + "\"" + moduleInstance.getObject().getName() + "\" has presumably modified the call"
        );
    }

    /**
     * Convenience form with an empty parameter map and no XML-RPC conversion; the life-cycle path
     * uses it.
     */
    public void callEntryPoint(String instanceId, String entryPointId,
                               String callerChannelName, String channelCount, WaitingThread waitingAgiThread) {
        callEntryPoint(instanceId, entryPointId, new HashMap<String, Object>(),
                false, callerChannelName, channelCount, waitingAgiThread);
    }

    /**
     * Assembles the per-call environment: provider, event service, entry point, runtime and AGI
     * thread, then a scheduled executor and logger for the instance, the shared module and
     * instance scopes, and the instance's input values in the global namespace. The local
     * namespace for the function is appended last, after the globals are set.
     */
    @Nonnull
    protected RuntimeEnvironmentImpl createRuntimeEnvironment(LoadedModule loadedModule,
                                                              LoadedModuleInstance loadedInstance, EntryPoint entryPoint,
                                                              String callerChannelName, WaitingThread waitingAgiThread) {
        RuntimeEnvironmentImpl callEnv = new RuntimeEnvironmentImpl(loadedModule,
                loadedInstance);
        callEnv.setCallerChannelName(callerChannelName);
        callEnv.setProvider(componentProvider);
        callEnv.setEventService(eventService);
        callEnv.getInvocationInfo().setEntryPoint(entryPoint);
        callEnv.setModuleRuntime(this);
        callEnv.setWaitingAgiThread(waitingAgiThread);


        Logger callLog = null;
        if (loadedInstance != null && loadedInstance.getObject() != null) {
            // A new executor per call, built from the thread manager's factory for the instance
            // id, so its threads are created for that instance's group.
            ThreadFactory threadFactory = threadManager.getThreadFactory(loadedInstance.getObject().getId());
            ScheduledThreadPoolExecutor threadPoolExecutor = createScheduledThreadPoolExecutor(threadFactory);
            callEnv.setScheduledExecutorService(threadPoolExecutor);
            callLog = (Logger) logComponent.getLogger(loadedInstance
                    .getObject().getId());
        }

        // With no instance, or no logger from the log component, the runtime's own logger is used;
        // either way it is wrapped with the environment.
        if (callLog == null) {
            callLog = log;
        }
        callLog = new LogWrapper(callLog, callEnv);

        callEnv.setLog(callLog);

        // Get-or-create under the map's lock, so concurrent calls of one module share a single
        // module-scope map.
        synchronized (moduleScopes) {
            Map<Object, Object> mc = moduleScopes.get(loadedModule.getObject().getId());
            if (mc == null) {
                mc = new Hashtable<Object, Object>();
                moduleScopes.put(loadedModule.getObject().getId(), mc);
            }
            callEnv.setScope(VariableScope.Module, mc);
        }

        // Instance scope, module-instance info and input values exist only when an instance is
        // given.
        if (loadedInstance != null) {
            synchronized (instanceScopes) {
                Map<Object, Object> ic = instanceScopes.get(loadedInstance.getObject().getId());
                if (ic == null) {
                    ic = new Hashtable<Object, Object>();
                    instanceScopes.put(loadedInstance.getObject().getId(), ic);
                }
                callEnv.setScope(VariableScope.Instance, ic);
            }

            callEnv.getInvocationInfo().setModuleInstance(loadedInstance.getObject());

            Namespace gns = callEnv.getGlobalNamespace();


            // Each input value is resolved in order: a resource of the instance with that id, else
            // a resource of the module, else the stored value cast to the variable's type; a value
            // "abc" matching no resource id becomes cast("abc").
            for (Variable inputVar : ((ModuleInstance) loadedInstance.getObject()).getInputVars()) {
                Resource res = loadedInstance.getObject().getResourceById(inputVar.getValue());
                if (res != null) {

                    gns.setVariableValue(inputVar.getId(), res.getRuntimeValue());
                } else {
                    res = loadedModule.getObject().getResourceById(inputVar.getValue());
                    if (res != null) {
                        gns.setVariableValue(inputVar.getId(), res.getRuntimeValue());
                    } else {
                        gns.setVariableValue(inputVar.getId(),
                                inputVar.getType().cast(inputVar.getValue()));
                    }
                }
            }
        }
        callEnv.appendLocalNamespace();
        return callEnv;
    }

    @NotNull
    private ScheduledThreadPoolExecutor createScheduledThreadPoolExecutor(ThreadFactory threadFactory) {
        ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(CORE_POOL_SIZE, threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        threadPoolExecutor.setKeepAliveTime(1, TimeUnit.SECONDS);
        return threadPoolExecutor;
    }

    /**
     * Prefixes each line with its 1-based number, so "a\nb" becomes "1: a\n2: b\n"; null gives an
     * empty string.
     */
    private String numerateLines(String text) {
        if (text == null) {
            return "";
        }
        try {
            LineNumberReader reader = new LineNumberReader(new StringReader(text));
            StringBuilder sb = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                sb.append(reader.getLineNumber()).append(": ");
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * Creates an unsaved instance project for a module; it is registered only when passed to
     * updateModuleInstance. The verificator runs first, then a deeply erroneous module has each
     * error logged and is rejected.
     */
    public ModuleInstanceProject createModuleInstance(String moduleId, String name)
            throws ModuleException {
        if (shutdown.get()) {
            throw new ModuleException("Module system is down");
        }
        // Java assertions run only when enabled, so a blank id is not rejected here otherwise.
        assert (StringUtils.isNotBlank(moduleId));

        LoadedModule lm = getLoadedModule(moduleId);
        if (lm == null) {
            throw new ModuleNotFoundException(moduleId);
        }

        Module module = lm.getObject();

        moduleRootCodeVerificator.checkModule(module, this);

        if (module.isErroneousDeep()) {
            for (BasicError error : module.getErrors()) {
                log.error("[" + error.getLevel().name() + "]" + error.getText());
            }
            throw new InvalidModuleException("Module '" + module + "' is erroneous");
        }

        ModuleInstance ret = lm.getObject().createModuleInstance();
        ret.setName(name);
        return new ModuleInstanceProject(ret);
    }

    /**
     * Picks a free instance name for the module and delegates; the shutdown check is repeated by
     * the delegate.
     */
    public ModuleInstanceProject createModuleInstance(String moduleId)
            throws ModuleException {
        assert (StringUtils.isNotBlank(moduleId));

        if (shutdown.get()) {
            throw new ModuleException("Module system is down");
        }
        String name = createNewInstanceName(moduleId);

        return createModuleInstance(moduleId, name);
    }

    /**
     * Tries "<module name>Instance", then appends 2, 3 and so on; with "IvrInstance" taken for
     * module "Ivr", the result is "IvrInstance2". Only instances of the same module are compared,
     * and an unknown module fails in Validate.notNull.
     */
    private String createNewInstanceName(String moduleId) {
        LoadedModule module = getModule(moduleId);
        Validate.notNull(module, "module=null");

        String instanceNameBase = module.getObject().getName() + "Instance";
        int i = 1;
        String instanceName = instanceNameBase;
        while (getInstanceByName(moduleId, instanceName) != null) {
            instanceName = instanceNameBase + (++i);
        }
        return instanceName;
    }

    /**
     * Linear scan over the module's instances; it finds nothing while shutting down because
     * getInstances4Module is then empty.
     */
    private LoadedModuleInstance getInstanceByName(String moduleId, String instanceName) {
        List<LoadedModuleInstance> instances = getInstances4Module(moduleId);
        for (LoadedModuleInstance instance : instances) {
            if (StringUtils.equals(instance.getObject().getName(), instanceName)) {
                return instance;
            }
        }
        return null;
    }

    /**
     * Null for a null id, during shutdown, or for an id not in the current snapshot.
     */
    public LoadedModuleInstance getModuleInstance(String id) {
        if (id == null) {
            return null;
        }

        if (shutdown.get()) {
            return null;
        }

        return loadedData.id2Instance.get(id);
    }

    /**
     * Returns a new list, so callers may iterate it while instances are added or removed.
     */
    public List<LoadedModuleInstance> getInstances4Module(String moduleId) {
        if (shutdown.get()) {
            return Collections.emptyList();
        }
        List<LoadedModuleInstance> ret = new ArrayList<LoadedModuleInstance>();
        for (LoadedModuleInstance lmi : loadedData.id2Instance.values()) {
            if (StringUtils.equals(moduleId, lmi.getObject().getModuleId())) {
                ret.add(lmi);
            }
        }
        return ret;
    }

    /**
     * Unlike most lookups here, it does not check the shutdown flag.
     */
    public LoadedModule getModule(String id) {
        if (id == null) {
            return null;
        }
        return getLoadedModule(id);
    }

    /**
     * note: A new object is created for every elements.
     */
    public List<KeyValuePair<String>> getModuleIdsNames(boolean internModules,
                                                        boolean erroneousModules) {
        // Keeps modules whose internal flag equals internModules; deeply erroneous ones are
        // skipped unless erroneousModules is true.
        if (shutdown.get()) {
            return Collections.emptyList();
        }

        List<KeyValuePair<String>> ret = new ArrayList<KeyValuePair<String>>();
        for (LoadedModule lm : loadedData.id2Module.values()) {
            if (lm.getObject().getInternal() == internModules) {
                if (!erroneousModules) {
                    if (lm.getObject().isErroneousDeep()) {
                        continue;
                    }
                }

                KeyValuePair<String> mod = new KeyValuePair<String>(lm.getObject()
                        .getId(), lm.getObject().getName());
                ret.add(mod);
            }
        }
        return ret;
    }

    public Collection<LoadedModule> getModules() {
        if (shutdown.get()) {
            return Collections.emptyList();
        }
        // A live view of the current snapshot's map; after a reload it still shows the old
        // snapshot.
        return loadedData.id2Module.values();
    }

    /**
     * A full rebuild: old modules are shut down, everything is read from disk again and the
     * started and loaded life-cycle entry points run again.
     */
    public void reload() {
        initImpl();
    }

    /**
     * Shuts down every module of the current snapshot; in phase1 this is still the old snapshot,
     * before the new one replaces it.
     */
    private void shutdownModules() {
        for (LoadedModule lm : loadedData.id2Module.values()) {
            lm.shutdown();
        }
    }

    /**
     * Runs ModuleDeleted entry points synchronously while instances are still loaded, stops all
     * threads of the module and its instances, removes each instance, deletes the module and its
     * directory, stops the same groups again, deletes its persisted data, then notifies listeners
     * and revalidates the rest.
     */
    public void removeModule(Module md) throws ModuleException {
        if (shutdown.get()) {
            throw new ModuleException("Modul system shutdown in progress");
        }

        callLifeCycleEntryPoints(LifeCycleEntryPoint.Stage.ModuleDeleted,
                (Module) md, false);

        // Thread groups are named by instance id and by module id, so this list covers every
        // thread tied to the module.
        Collection<String> threadGroups = new ArrayList<String>();
        for (LoadedModuleInstance instance : getInstances4Module(md.getId())) {
            threadGroups.add(instance.getObject().getId());
        }
        threadGroups.add(md.getId());

        threadManager.stopThreads(threadGroups, 1, TimeUnit.SECONDS);

        for (LoadedModuleInstance instance : getInstances4Module(md.getId())) {

            // Each instance's AGI service numbers are read before the instance is removed, so they
            // can be updated after its service row is gone.
            List<InstanceNumberBean> oldNumberbeans = catConnectorPGSQL.getInstanceAGIServices(instance.getObject().getId());
            removeModuleInstanceImpl(instance.getObject().getId(), oldNumberbeans);

        }

        // When nothing was removed or the module is internal, the persistence, scope, event and
        // validation steps are skipped.
        LoadedModule lm = deleteModule(md.getId());
        if (lm == null) {
            return;
        }

        // Stops threads that appeared in these groups since the first stop.
        threadManager.stopThreads(threadGroups, 1, TimeUnit.SECONDS);

        try {
            // Deletes values under the module id with key pattern "*"; a failure only logs a
            // warning.
            persister.deleteValues(lm.getObject().getId(), "*");
        } catch (PersistenceException e) {
            log.warn("Unable to delete peristence data fo module: "
                    + lm.getObject().getName(), e);
        }

        moduleScopes.remove(md.getId());
        log.info("Module undeployed: " + md.getName());
        dispatchModuleRemovedEvent(lm.getObject());
        validateLoadedModules();
        validateLoadedModuleInstances();
    }

    /**
     * Removes the module from the current snapshot; for an internal module null is returned and
     * its directory kept. Otherwise the module is shut down before its directory is force-deleted,
     * and a delete failure is only logged.
     */
    private LoadedModule deleteModule(String id) {
        LoadedModule lm = loadedData.id2Module.remove(id);
        if (lm == null || lm.getObject().getInternal()) {
            return null;
        }
        if (lm.getDir() != null) {
            lm.shutdown();
            try {
                FileUtils.forceDelete(lm.getDir());
            } catch (IOException e) {
                log.error("Unable to delete dir of module: " + lm.getObject());
            }
        }

        return lm;
    }

    /**
     * Stops the instance's threads, removes it, then stops threads again; a blank id returns
     * without doing anything more.
     */
    public void removeModuleInstance(String id) throws ModuleException {

        List<InstanceNumberBean> oldNumberbeans = CATManager.getInstance().getCatConnectorPGSQL()
                .getInstanceAGIServices(id);

        if (shutdown.get()) {
            throw new ModuleException("Module system shutdown in progress");
        }

        if (StringUtils.isBlank(id)) {
            return;
        }

        threadManager.stopThreads(Collections.singletonList(id), 1, TimeUnit.SECONDS);

        removeModuleInstanceImpl(id, oldNumberbeans);

        threadManager.stopThreads(Collections.singletonList(id), 1, TimeUnit.SECONDS);
    }

    /**
     * Cleans up outside systems first: chat bot record and account, service row, phone numbers.
     * InstanceDeleted entry points then run synchronously while the instance is still loaded. Only
     * then is it unregistered, disabled, its data, priorities, scope, logger and directory
     * removed, and listeners told. If the directory cannot be deleted, a ModuleException is thrown
     * after unregistering, and no removal event is sent.
     */
    private void removeModuleInstanceImpl(String id, List<InstanceNumberBean> oldNumberbeans) throws ModuleException {
        LoadedModuleInstance li = loadedData.id2Instance.get(id);
        if (li == null) {
            return;
        }

        // Only instances registered as chat bots lose their chat record and account.
        if (moduleChatbotPostgresSqlGateway.moduleIsChatbot(id)) {
            moduleChatbotPostgresSqlGateway.removeModuleChatbot(id);
            openfireAccountServices.userDeleted(id);
        }

        servicePostgreSqlGateway.removeModuleService(id);

        // Each non-null number bean has its phone number updated through the event service; null
        // entries are skipped.
        if (oldNumberbeans != null && !oldNumberbeans.isEmpty()) {
            StarfaceEventService eventService = (StarfaceEventService) StarfaceComponentProvider
                    .getInstance().fetch(StarfaceEventService.class);
            for (InstanceNumberBean instanceNumberBean : oldNumberbeans) {
                if (instanceNumberBean != null) {
                    CallHandlingUtils.updatePhoneNumber(eventService, instanceNumberBean.getId());
                }
            }
        }
        catConnectorPGSQL.updateUserNumbersWithoutService(oldNumberbeans);

        callLifeCycleEntryPointsForInstance(LifeCycleEntryPoint.Stage.InstanceDeleted,
                li.getObject(), false);

        // From here on callEntryPoint for this id fails with no instance found.
        loadedData.id2Instance.remove(id);
        li.getObject().setDisabled(true);
        // When the owning module is not in the snapshot, the runtime's own persister is used
        // instead of the module's.
        try {
            // The instance's data lies in its module's database, under the instance id as scope.
            LoadedModule owner = loadedData.id2Module.get(li.getObject().getModuleId());
            (owner != null ? owner.getPersister() : persister).deleteValues(id, "*");
        } catch (PersistenceException e) {
            log.warn("Unable to delete peristence data for instance: " + id, e);
        }

        try {
            // Priority keys begin with the instance id, so pattern id + "*" clears entries such as
            // "abc_start" and "abc_stop" for instance "abc".
            removePriorityForInstance(li.getObject());
        } catch (PersistenceException e1) {
            log.warn("Unable to delete values in db", e1);
        }

        instanceScopes.remove(id);
        logComponent.removeAndCloseLogger(id);

        if (li.getDir() != null) {
            try {
                FileUtils.deleteDirectory(li.getDir());
            } catch (IOException e) {
                throw new ModuleException(e);
            }
        }
        dispatchModuleInstanceRemovedEvent(li.getObject());
        log.info("Module instance undeployed: " + id);
    }

    /**
     * Stamps the module with the change time and product label, persists it and its file
     * resources, then reloads it from its directory and revalidates every module and instance
     * before notifying listeners. An existing module is shut down first, keeps its directory and
     * gets version old + 1, so version 3 is saved as 4; a new one goes to a directory named by its
     * id.
     */
    public void updateModule(ModuleProject project) throws ModuleException, IOException {
        if (shutdown.get()) {
            throw new ModuleException("Module system shutdown in progress");
        }

        Module module = project.getObject();
        module.setLastChangedTime(System.currentTimeMillis());
        module.setCreatedWith(StarfaceProductConfiguration.getProductLabel() + " "
                + StarfaceReleaseInfo.getVersion());

        LoadedModule lm = getLoadedModule(module.getId());
        File dir = new File(modulesRepoDir, module.getId());
        if (lm != null) {
            lm.shutdown();
            module.setVersion(lm.getObject().getVersion() + 1);
            dir = lm.getDir();
        }

        try {
            new ModulePersister().persist(module, dir);
        } catch (IOException e) {
            throw new ModuleException("An error occurred while persisting of module.", e);
        }

        writeProjectResources(project, new File(dir, "res"));

        // The module scope is dropped before reloading, so calls after the update start with an
        // empty module scope.
        this.moduleScopes.remove(module.getId());
        loadAndRegisterModule(dir);
        lm = getLoadedModule(module.getId());
        if (lm == null) {
            throw new ModuleNotFoundException(module.toString());
        }

        validateLoadedModules();
        validateLoadedModuleInstances();
        dispatchModuleUpdatedEvent(lm.getObject());
    }

    /**
     * Commits each file resource of the project into resDir, which is the "res" folder of the
     * module or instance directory.
     */
    private void writeProjectResources(ProjectAbstract<? extends ExecutableObject> project, File resDir)
            throws ModuleException {
        // commit res changes
        for (FileResource res : project.getFileResources()) {
            res.commitResource(resDir);
        }
    }

    /**
     * Only flips the disabled flag on the given object; nothing is persisted or reloaded here. It
     * throws whenever the instance is currently disabled and its module is erroneous, whatever
     * activate is.
     */
    public void activateModuleInstance(ModuleInstance instance, boolean activate) throws ErroneousModuleException {
        if (instance.getDisabled() && (getModule(instance.getModuleId()).getObject().isErroneous()))
            throw new ErroneousModuleException();


        instance.setDisabled(!activate);
    }

    /**
     * Creates or updates an instance: license recheck, deactivation entry points, persisting
     * config and resources, reloading from disk into the snapshot, then created or changed and
     * activation entry points. Those last ones start on separate threads, so their relative order
     * is not fixed.
     */
    public void updateModuleInstance(ModuleInstanceProject project)
            throws ModuleException {
        if (shutdown.get()) {
            throw new ModuleException("Module system shutdown in progress");
        }
        ModuleInstance moduleInstance = project.getObject();
        LoadedModuleInstance oldInstance = getModuleInstance(moduleInstance.getId());

        LoadedModule module = loadedData.id2Module.get(moduleInstance.getModuleId());
        if (module == null) {
            throw new ModuleNotFoundException(moduleInstance.getModuleId());
        }

        moduleLicenser.recheckLicenseForInstanceUpdate(moduleInstance, oldInstance);

        // When the saved instance becomes disabled, InstanceDeactivated runs synchronously on the
        // old instance before anything is written.
        if (oldInstance != null
                && oldInstance.getObject().getDisabled() != moduleInstance.getDisabled()) {
            if (moduleInstance.getDisabled()) {
                callLifeCycleEntryPointsForInstance(
                        LifeCycleEntryPoint.Stage.InstanceDeactivated,
                        oldInstance.getObject(), false);
            }
        }

        // Whether this is an update decides between InstanceChanged and InstanceCreated later.
        boolean updated = oldInstance != null;

        File targetDir = new File(instancesRepoDir, moduleInstance.getId());

        File file = new File(targetDir, "instance-config.xml");

        // Creates the instance directory and its files directory before the config file is
        // written.
        targetDir.mkdirs();
        // the instance data dir that the runtime environment hands to the functions
        new File(targetDir, Module.FILES_DIR).mkdirs();

        // increase version
        moduleInstance.setVersion(moduleInstance.getVersion() + 1);

        try {
            new ModuleInstancePersister().persist(moduleInstance, file);
        } catch (Exception e) {
            throw new ModuleException(
                    "An error occurred while persisting of module instance.", e);
        }

        // commit res changes
        writeProjectResources(project, new File(targetDir, "res"));

        // The instance scope is dropped, so calls after the save start with an empty instance
        // scope.
        this.instanceScopes.remove(moduleInstance.getId());

        LoadedModuleInstance loadedInst = null;
        try {
            // The instance is read back from disk, so the snapshot holds what was actually
            // persisted.
            loadedInst = new ModuleInstancePersister().loadModuleInstance(targetDir);
            LoadedModule lm = getLoadedModule(loadedInst.getObject().getModuleId());
            if (lm != null) {
                // Without a loaded module the instance is registered with no module reference.
                loadedInst.getObject().setModuleReference(lm.getObject().createReference());
            }
            loadedInst.phase1();

            // Registered before phase2 and validation; if either throws, the new entry stays in
            // the snapshot while the caller gets a ModuleException.
            loadedData.id2Instance.put(loadedInst.getObject().getId(), loadedInst);
            logComponent.getLogger(loadedInst.getObject().getId()).setLogLevel(loadedInst.getObject().getLogLevel());
            loadedInst.phase2();
            Validator.validate(loadedInst.getObject(), this);
            log.info("Module instance loaded: " + loadedInst.getObject().toString());

        } catch (Throwable th) {
            throw new ModuleException("Loading module instance failed.", th);
        }

        dispatchModuleInstanceUpdatedEvent(loadedInst.getObject());

        if (updated) {
            callLifeCycleEntryPointsForInstance(LifeCycleEntryPoint.Stage.InstanceChanged,
                    loadedInst.getObject(), true);
        } else {
            callLifeCycleEntryPointsForInstance(LifeCycleEntryPoint.Stage.InstanceCreated,
                    loadedInst.getObject(), true);
        }

        // Activation fires only when the disabled flag changed and the saved instance is now
        // enabled; old disabled and new enabled gives InstanceChanged and then InstanceActivated.
        if (oldInstance != null
                && oldInstance.getObject().getDisabled() != loadedInst.getObject()
                .getDisabled()) {
            if (!loadedInst.getObject().getDisabled()) {
                callLifeCycleEntryPointsForInstance(
                        LifeCycleEntryPoint.Stage.InstanceActivated,
                        loadedInst.getObject(), true);
            }
        }
    }

    /**
     * Puts built-in modules into the new snapshot as returned by the persister; their phase2 and
     * validation run with the rest in phase2.
     */
    private void loadSystemModules(LoadedData ld) {

        for (LoadedModule lm : new ModulePersister().loadBuildInModules()) {

            ld.id2Module.put(lm.getObject().getId(), lm);
        }

    }

    private LoadedModule getLoadedModule(String id) {
        return loadedData.id2Module.get(id);
    }

    /**
     * First module with exactly this name, or null.
     */
    private LoadedModule getLoadedModuleByName(String name) {
        LoadedModule ret = null;
        for (LoadedModule lm : loadedData.id2Module.values()) {
            if (name.equals(lm.getObject().getName())) {
                ret = lm;
                break;
            }
        }
        return ret;
    }

    /**
     * Builds the new snapshot while the old one stays visible, publishes it, then runs phase2 on
     * it, all under the vendor key lock. After that, listeners are told the runtime started and
     * SystemStarted and ModuleLoaded entry points start on background threads for every instance.
     */
    private void initImpl() {
        log.info("Starting module system ");
        long start = System.currentTimeMillis();
        synchronized (ModuleLicenser.MODULE_VENDOR_KEY_SYNC) {
            LoadedData ld = new LoadedData();
            phase1(ld);
            loadedData = ld;
            phase2();
        }
        log.info("Module system started in " + (System.currentTimeMillis() - start)
                + " ms");
        dispatchRuntimeStartedEvent();
        callLifeCycleEntryPoints(LifeCycleEntryPoint.Stage.SystemStarted, true);
        callLifeCycleEntryPoints(LifeCycleEntryPoint.Stage.ModuleLoaded, true);


    }


    /**
     * Order matters: old modules are shut down before reloading, and modules are loaded before
     * instances so each instance can take a reference to its module from the new snapshot.
     */
    private void phase1(LoadedData ld) {
        shutdownModules();
        loadSystemModules(ld);
        loadModules(ld, modulesRepoDir);
        loadInstances(ld);
    }

    /**
     * Runs phase2 and validation for every module, then for every instance, disabling erroneous
     * instances. Then licenses are updated, and any repository entry whose name is not a loaded id
     * is moved to the junk directory.
     */
    private void phase2() {

        for (LoadedModule lm : loadedData.id2Module.values()) {

            final Module module = lm.getObject();
            lm.phase2();
            Validator.validateModule(module, this, moduleRootCodeVerificator);


        }
        for (LoadedModuleInstance lmi : loadedData.id2Instance.values()) {
            final ModuleInstance instance = lmi.getObject();
            lmi.phase2();
            Validator.validate(lmi.getObject(), this);
            if (instance.isErroneous()) {
                instance.setDisabled(true);
            }
        }

        for (LoadedModule lm : loadedData.id2Module.values()) {
            moduleLicenser.updateLicenseOf(lm.getObject().getId());
        }

        cleanDirectory(modulesRepoDir, loadedData.id2Module.keySet());
        cleanDirectory(instancesRepoDir, loadedData.id2Instance.keySet());
    }

    public void validateLoadedModulesAndInstances() {
        validateLoadedModules();
        validateLoadedModuleInstances();
    }

    /**
     * Internal modules are not validated.
     */
    private void validateLoadedModules() {
        for (LoadedModule lm : loadedData.id2Module.values()) {
            if (!lm.getObject().getInternal()) {
                Validator.validateModule(lm.getObject(), this, moduleRootCodeVerificator);
            }
        }
    }

    private void validateLoadedModuleInstances() {
        for (LoadedModuleInstance lm : loadedData.id2Instance.values()) {
            Validator.validate(lm.getObject(), this);
        }
    }

    /**
     * Reads every instance from the instance directory into the new snapshot. In passive failover
     * mode all instances except those of the redundancy module are disabled. An instance whose
     * module is missing is still registered, without a module reference.
     */
    private void loadInstances(LoadedData ld) {

        boolean pbxInPassiveMode = getComponentProvider().fetch(FailoverComponent.class)
                .isPbxInPassiveMode();
        List<LoadedModuleInstance> instances = new ModuleInstancePersister()
                .loadInstances(instancesRepoDir);

        for (LoadedModuleInstance inst : instances) {
            try {
                String moduleId = inst.getObject().getModuleId();

                LoadedModule lm = ld.id2Module.get(moduleId);
                if (lm != null) {

                    if (pbxInPassiveMode && !REDUNDANCE_MODULE_ID.equals(moduleId)) {
                        log.info("Deactivate module instance due passive mode: " + inst.getObject().toString());
                        inst.getObject().setDisabled(true);
                    }

                    inst.getObject().setModuleReference(
                            lm.getObject().createReference());
                }
                // Registered before phase1, so an instance whose phase1 fails stays in the
                // snapshot; the failure is only logged and loading continues.
                ld.id2Instance.put(inst.getObject().getId(), inst);
                inst.phase1();
                log.info("Module instance loaded: " + inst.getObject().toString());
            } catch (Throwable th) {
                log.warn("An error occurred while loading of module instance: '"
                        + inst.getObject() + "'", th);
            }
        }
    }

    /**
     * Runs phase1 before registering, so a module that fails is left out; its directory is later
     * moved to junk because its id is missing from the snapshot.
     */
    private void loadModules(LoadedData ld, File dir) {
        List<LoadedModule> modules = new ModulePersister().loadModules(dir);
        for (LoadedModule module : modules) {
            try {
                module.phase1();
                ld.id2Module.put(module.getObject().getId(), module);
                log.info("Module loaded: " + module.getObject());
            } catch (Throwable th) {
                log.warn("An error occurred while loading of modules: '"
                        + module.getObject() + "'", th);
            }
        }
    }

    /**
     * Returns "Module" or the first free "Module2", "Module3" and so on among loaded module names.
     */
    public String createNewModuleName() {
        if (shutdown.get()) {
            throw new IllegalStateException("Module system is down");
        }
        String moduleNameBase = "Module";
        int i = 1;
        String moduleName = moduleNameBase;
        while (getLoadedModuleByName(moduleName) != null) {
            moduleName = moduleNameBase + (++i);
        }
        return moduleName;
    }

    public Collection<LoadedModuleInstance> getInstalledInstances() {
        if (shutdown.get()) {
            return Collections.emptyList();
        }
        // A live view of the current snapshot's instance map.
        return loadedData.id2Instance.values();
    }

    public Map<String, Object> invokeFunction(ObjectReference reference,
                                              Map<String, String> params) throws Exception {
        throw new RuntimeException("not implemented");
    }

    /**
     * Null listeners are ignored, as are registrations once shutdown has begun.
     */
    public void addContainerListener(IModuleRegistryListener listener) {
        if (listener == null || shutdown.get()) {
            return;
        }
        containerListeners.add(listener);
    }

    public void removeContainerListener(IModuleRegistryListener listener) {
        if (listener == null || shutdown.get()) {
            return;
        }
        containerListeners.remove(listener);
    }

    /**
     * @return true if export succeed.
     */
    public boolean exportModule(String moduleId, File targetFile) throws IOException {
        assert (StringUtils.isNotBlank(moduleId));
        // Returns false during shutdown or for an unknown module; write errors propagate as
        // IOException.
        if (shutdown.get()) {
            return false;
        }

        LoadedModule lm = getModule(moduleId);
        if (lm == null) {
            return false;
        }

        ModuleImporterExporter.exportPacket(lm, targetFile);

        return true;
    }

    /**
     * Unpacks the jar to a temporary module directory. If the module already exists and overwrite
     * is false, the temporary directory is deleted and the call returns silently. Otherwise the
     * old module is removed, the directory moved to the repository under the module id, loaded and
     * registered, its root scripts marked executable, and listeners told.
     */
    public void importModule(File jarFile, boolean overwrite) throws IOException,
            InvalidModuleException {

        if (shutdown.get()) {
            throw new IllegalStateException("Module system is down");
        }

        LoadedModule lm = ModuleImporterExporter.preloadModule(jarFile);
        if (lm == null) {
            log.info("Importing of module failed");
            return;
        }

        // The preloaded module is shut down because only its files are used; it is loaded again
        // from its final directory.
        lm.shutdown();

        LoadedModule oldModul = getModule(lm.getObject().getId());
        if (oldModul != null && !overwrite) {
            try {
                FileUtils.forceDelete(lm.getDir());
            } catch (IOException ignore) {
            }
            return;
        }

        // Removes the existing module from the snapshot and deletes its directory before the new
        // one is moved into that path.
        deleteModule(lm.getObject().getId());

        File moduleDir = new File(modulesRepoDir, lm.getObject().getId());

        FileUtil.move(lm.getDir(), moduleDir);

        lm = loadAndRegisterModule(moduleDir);
        setExecuteFlagsForStarfaceRootScript(lm);

        if (lm != null) {
            dispatchModuleUpdatedEvent(lm.getObject());
        }
    }

    /**
     * Every loaded file resource whose real file has the extension "sfsc" gets its execute flag
     * set.
     */
    private void setExecuteFlagsForStarfaceRootScript(LoadedModule lm) throws IOException {
        Map<String, FileResource> ressources = lm.getLoadedResources();
        if (ressources != null && ressources.keySet() != null) {

            for (FileResource fileResource : ressources.values()) {
                if ("sfsc".equals(fileResource.getRealFileExtension())) {
                    FileUtil.setExecuteFlagOnFile(fileResource.getRealFile(), true);
                }
            }
        }

    }

    /**
     * Reads a module from the jar only to return its model; the unpacked directory is deleted and
     * nothing is registered.
     */
    public Module preloadModule(File jarFile) throws InvalidModuleException,
            IOException {
        LoadedModule lm = ModuleImporterExporter.preloadModule(jarFile);
        lm.shutdown();
        try {
            FileUtils.forceDelete(lm.getDir());
        } catch (IOException ignore) {
        }
        return lm.getObject();
    }

    /**
     * Loads a module from its directory into the current snapshot: phase1, registration, phase2
     * and validation. Any failure there becomes InvalidModuleException, even after the module is
     * already in the snapshot. Then its license is updated and ModuleLoaded entry points start in
     * the background for its instances.
     */
    private LoadedModule loadAndRegisterModule(File dir)
            throws InvalidModuleException, IOException {
        LoadedModule lm = new ModulePersister().loadModule(dir);
        if (lm == null) {
            throw new InvalidModuleException("Module load failed");
        }

        try {
            lm.phase1();

            loadedData.id2Module.put(lm.getObject().getId(), lm);
            lm.phase2();

            Validator.validateModule(lm.getObject(), this, moduleRootCodeVerificator);
        } catch (Exception e) {

            throw new InvalidModuleException(e.getMessage(), e);
        }

        moduleLicenser.updateLicenseOf(lm.getObject().getId());
        log.info("Module loaded: " + lm.getObject().toString());

        callLifeCycleEntryPoints(LifeCycleEntryPoint.Stage.ModuleLoaded, lm.getObject(),
                true);

        return lm;
    }

    /**
     * Copies a module by exporting it to a temporary jar and importing it under a new random id
     * and a free name such as "Ivr Copy", then "Ivr Copy2". The copy is write-protected by the
     * given password and needs no license. Any failure is logged and null returned.
     */
    public LoadedModule copyModule(String moduleId, String password) {
        if (shutdown.get()) {
            return null;
        }
        assert (StringUtils.isNotBlank(moduleId));
        try {
            File targetFile = File.createTempFile("module-export", ".jar");
            if (!exportModule(moduleId, targetFile)) {
                return null;
            }

            LoadedModule templateModule = ModuleImporterExporter.preloadModule(targetFile);

            File targetDir;
            // Draws random ids until the directory does not exist yet.
            do {
                targetDir = new File(modulesRepoDir, UUID.randomUUID().toString());
            } while (targetDir.exists());

            int i = 1;
            String baseName = templateModule.getObject().getName() + " Copy";
            String name = baseName;

            while (getLoadedModuleByName(name) != null) {
                name = baseName + (++i);
            }

            templateModule.getObject().changeModuleId(targetDir.getName());
            templateModule.getObject().setName(name);
            templateModule.getObject().setWritePassword(password);
            templateModule.getObject().setRequiresLicense(false);
            new ModulePersister()
                    .persist(templateModule.getObject(), templateModule.getDir());

            // If the move fails, the temporary directory and jar are deleted and the IOException
            // thrown is caught below, giving null.
            try {
                FileUtil.move(templateModule.getDir(), targetDir);
            } catch (IOException e) {
                try {
                    FileUtils.forceDelete(templateModule.getDir());
                } catch (Exception e1) {
                    log.error("", e1);
                }
                try {
                    FileUtils.forceDelete(targetFile);
                } catch (Exception e2) {
                    log.error("", e2);
                }
                throw new IOException("Unable move " + templateModule.getDir() + " to "
                        + targetDir);
            }
            FileUtils.deleteQuietly(targetFile);

            loadAndRegisterModule(targetDir);

            LoadedModule newModule = getModule(templateModule.getObject().getId());
            if (newModule == null) {
                return null;
            }

            dispatchModuleUpdatedEvent(newModule.getObject());

            return newModule;

        } catch (Exception e) {
            log.error("Copying of module failed: " + moduleId, e);
            return null;
        }

    }

    /**
     * Writes an instance packet to targetFile; an unknown instance id returns silently and write
     * errors become ModuleException.
     */
    public void exportModuleInstance(String instanceId, File targetFile)
            throws ModuleException {
        if (shutdown.get()) {
            throw new ModuleException("Module system is down");
        }
        assert (StringUtils.isNotBlank(instanceId));
        assert (targetFile != null);

        LoadedModuleInstance lmi = loadedData.id2Instance.get(instanceId);
        if (lmi == null) {
            return;
        }

        try {
            ModuleImporterExporter.exportPacket(lmi, targetFile);
        } catch (IOException e) {
            throw new ModuleException(e);
        }

    }

    /**
     * Each dispatch method calls every registered listener in order; an exception from a listener
     * stops the loop and reaches the caller.
     */
    private void dispatchPrepareToShutdownEvent() {
        for (IModuleRegistryListener listener : containerListeners) {
            listener.prepareForShutdown();
        }
    }

    private void dispatchRuntimeStartedEvent() {
        for (IModuleRegistryListener listener : containerListeners) {
            listener.started();
        }
    }

    private void dispatchModuleRemovedEvent(Module module) {
        for (IModuleRegistryListener listener : containerListeners) {
            listener.moduleRemoved(module);
        }
    }

    private void dispatchModuleInstanceRemovedEvent(ModuleInstance instance) {
        for (IModuleRegistryListener listener : containerListeners) {
            listener.moduleInstanceRemoved(instance);
        }
    }

    private void dispatchModuleUpdatedEvent(Module module) {
        for (IModuleRegistryListener listener : containerListeners) {
            listener.moduleUpdated(module);
        }
    }

    private void dispatchModuleInstanceUpdatedEvent(ModuleInstance instance) {
        for (IModuleRegistryListener listener : containerListeners) {
            listener.moduleInstanceUpdated(instance);
        }
    }

    /**
     * Scan for asterisk script interface calls.
     */
    public Set<String> getNeededAsteriskModules() {
        // Walks every function call of every module, resolves its target, and collects the
        // required Asterisk modules in first-seen order. Unresolved targets are logged and
        // skipped.
        if (shutdown.get()) {
            return Collections.emptySet();
        }
        LinkedHashSet<String> ret = new LinkedHashSet<String>();
        for (LoadedModule lm : loadedData.id2Module.values()) {
            for (AbstractFunctionCallStatement fcall : ((Module) lm.getObject())
                    .getFunctionCallsDeep()) {
                LoadedFunction lf = getLoadedFunction(fcall.getTarget());
                if (lf == null) {
                    log.warn("Target function not found: " + fcall.getTarget());
                    continue;
                }

                if (lf.getObject().getRequiredAsteriskModules() == null) {
                    continue;
                }

                ret.addAll(lf.getObject().getRequiredAsteriskModules());
            }
        }
        return ret;
    }

    /**
     * Moves each entry of the directory whose name is not in exceptions into "junk" next to the
     * modules repository; a stray entry "x" goes to <parent>/junk/x. Move failures are only
     * logged.
     */
    private void cleanDirectory(File directory, Set<String> exceptions) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        File junk = new File(modulesRepoDir.getParent(), "junk");
        junk.mkdirs();
        for (File file : files) {
            if (exceptions.contains(file.getName())) {
                continue;
            }

            File destination = new File(junk, file.getName());

            log.warn("Move not necessary or corrupted file or directory: "
                    + file.getAbsolutePath() + " to " + junk.getAbsolutePath());

            try {
                FileUtil.move(file, destination);
            } catch (IOException e) {
                log.warn("Unable to move " + file.getAbsolutePath());
            }
        }
    }

    /**
     * The reference's domain id selects the module in the snapshot, and its target id the function
     * in that module; null for any missing part or during shutdown.
     */
    public LoadedFunction getLoadedFunction(ObjectReference reference) {
        if (reference == null || reference.getTargetDomainId() == null
                || reference.getTargetId() == null) {
            return null;
        }

        if (shutdown.get()) {
            return null;
        }

        LoadedModule lm = loadedData.id2Module.get(reference.getTargetDomainId());

        if (lm == null) {
            return null;
        }

        return lm.getLoadedFunctions().get(reference.getTargetId());
    }

    /**
     * Modules are searched before instances and the first resource with that id wins.
     */
    public FileResource getLoadedResource(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }

        if (shutdown.get()) {
            return null;
        }

        for (LoadedModule lm : loadedData.id2Module.values()) {
            FileResource res = lm.getLoadedResources().get(id);
            if (res != null) {
                return res;
            }
        }

        for (LoadedModuleInstance lmi : loadedData.id2Instance.values()) {
            FileResource res = lmi.getLoadedResources().get(id);
            if (res != null) {
                return res;
            }
        }

        return null;
    }

    public Collection<FileResource> getAllFileResources() {
        if (shutdown.get()) {
            return Collections.emptyList();
        }
        // A set, so a resource object returned by more than one owner appears once.
        HashSet<FileResource> ret = new HashSet<FileResource>();
        for (LoadedModule lm : loadedData.id2Module.values()) {
            ret.addAll(lm.getLoadedResources().values());
        }
        for (LoadedModuleInstance lmi : loadedData.id2Instance.values()) {
            ret.addAll(lmi.getLoadedResources().values());
        }
        return ret;
    }

    /**
     * Stores a priority under key instanceId + "_" + entryPointId, for example "i1_start";
     * persistence errors become ModuleException.
     */
    public void setPriorityForEntryPoint(EntryPointInfo info, Integer prio) throws ModuleException {
        if (shutdown.get()) {
            throw new ModuleException("Module system shutdown in progress");
        }
        String key = info.getInstanceId() + "_" + info.getEntryPointId();
        try {
            if (prio == null) {
                persister.deleteValues(ENTRY_POINTS_PRIORITY_SCOPE, key);
            }
            persister.setValue(ENTRY_POINTS_PRIORITY_SCOPE, Collections.singleton(key), prio);
        } catch (PersistenceException e) {
            throw new ModuleException(e);
        }
    }

    /**
     * Returns -1 during shutdown, when no priority is stored or when reading fails.
     */
    public int getPriorityForEntryPoint(String instanceId, String entryPointId) {
        if (shutdown.get()) {
            return -1;
        }
        Number ret = null;
        try {
            ret = (Number) persister.getValue(ENTRY_POINTS_PRIORITY_SCOPE, instanceId + "_"
                    + entryPointId);
        } catch (PersistenceException e) {
            log.error("", e);
        }
        if (ret == null) {
            return -1;
        }
        return ret.intValue();
    }

    private void removePriorityForInstance(ModuleInstance inst) throws PersistenceException {
        persister.deleteValues(ENTRY_POINTS_PRIORITY_SCOPE, inst.getId() + "*");
    }

    /**
     * Freezes the runtime's own database first, then each module's data source; a null data source
     * is skipped.
     */
    public void freeze() {
        if (shutdown.get()) {
            return;
        }

        if (dbFrozen) {
            return;
        }

        dbFrozen = true;

        log.info("Freezing module system");
        freezeDataSource(dataSource, "Module Persistence");
        for (LoadedModule lm : loadedData.id2Module.values()) {
            freezeDataSource(lm.getDataSource(false), lm.getObject().toString());
        }
    }

    /**
     * Runs Derby's checkpoint to flush pages to disk and then Derby's freeze, which holds writes
     * so the files can be copied until unfreeze; each step is committed with autocommit off.
     * Failures are only logged.
     */
    private void freezeDataSource(DataSource ds, String dbName) {
        if (ds == null) {
            return;
        }

        try (Connection con = ds.getConnection()) {

            try (PreparedStatement stmtSyncToDisk = con
                    .prepareStatement("CALL SYSCS_UTIL.SYSCS_CHECKPOINT_DATABASE()");
                 PreparedStatement stmt = con.prepareStatement("CALL SYSCS_UTIL.SYSCS_FREEZE_DATABASE()")) {
                 con.setAutoCommit(false);
                stmtSyncToDisk.execute();
                con.commit();
                stmt.execute();
                con.commit();
            }

        } catch (SQLException e) {
            log.warn("Freezing of the database failed: " + dbName, e);
        }
    }

    /**
     * Unfreezes in the same order as freeze, once per frozen state.
     */
    public void unfreeze() {
        if (shutdown.get()) {
            return;
        }

        if (!dbFrozen) {
            return;
        }

        dbFrozen = false;

        log.info("Unfreezing module system");
        unfreezeDatasource(dataSource, "Module Persistence");
        for (LoadedModule lm : loadedData.id2Module.values()) {
            unfreezeDatasource(lm.getDataSource(false), lm.getObject().toString());
        }
    }


    /**
     * Runs Derby's unfreeze procedure so writes resume; failures are only logged.
     */
    private void unfreezeDatasource(DataSource ds, String name) {
        if (ds == null) {
            return;
        }

        try (Connection con = ds.getConnection()) {
            try (PreparedStatement stmt = con.prepareStatement("CALL SYSCS_UTIL.SYSCS_UNFREEZE_DATABASE()")) {
                stmt.execute();
            }
        } catch (SQLException e) {
            log.warn("Unfreezing of the database failed: " + name, e);
        }

    }

    /**
     * Accepts a jar only with a loaded key store and a "module_signer" certificate. Each
     * non-META-INF entry is read fully, must have signers, and every certificate in each signer's
     * path must verify against that certificate's public key. A SecurityException while reading
     * marks the jar as tampered and returns false.
     */
    public boolean isModuleTrusted(File jarFile) throws IOException {
        if (keyStore == null) {
            log.warn("No KeyStore loaded");
            return false;
        }

        Certificate cert;

        try {
            cert = keyStore.getCertificate("module_signer");
        } catch (KeyStoreException e1) {
            log.error("An error occurred while loading 'module_signer' certificate", e1);
            return false;
        }
        if (cert == null) {
            log.warn("No certificate with alias 'module_signer' found");
            return false;
        }

        // If the jar stream cannot be created, the file stream is closed before the exception
        // propagates.
        FileInputStream fin = new FileInputStream(jarFile);
        JarInputStream jin;
        try {
            jin = new JarInputStream(fin, true);
        } catch (IOException | RuntimeException e) {
            fin.close();
            throw e;
        }

        try {
            JarEntry jarEntry = null;

            try {
                byte[] buf = new byte[4096];

                while ((jarEntry = jin.getNextJarEntry()) != null) {
                    if (jarEntry.getName().startsWith("META-INF")) {
                        continue;
                    }

                    // the entry must be read completely before its signers are available
                    while (jin.read(buf) > -1) {
                    }

                    // An entry without signers rejects the whole jar.
                    CodeSigner[] signers = jarEntry.getCodeSigners();
                    if (signers == null) {
                        return false;
                    }

                    for (CodeSigner signer : signers) {

                        for (Certificate c : signer.getSignerCertPath().getCertificates()) {
                            try {
                                c.verify(cert.getPublicKey());
                            } catch (Exception e) {
                                log.warn("No valid certificate found for entry: "
                                        + jarEntry.getName());
                                return false;
                            }
                        }
                    }
                }
            } catch (SecurityException sex) {
                if (jarEntry != null) {
                    log.warn("Tampered jar entry: " + jarEntry.getName());
                }
                return false;
            }

            return true;
        } finally {
            jin.close();
        }
    }

    /**
     * Registrations are ignored once shutdown has begun; removal works at any time.
     */
    public void addListener(IExecuteListener listener) {
        if (shutdown.get()) {
            return;
        }
        executeListeners.add(listener);
    }

    public void removeListener(IExecuteListener listener) {
        executeListeners.remove(listener);
    }

    /**
     * @return the executeListeners
     */
    public CopyOnWriteArrayList<IExecuteListener> getExecuteListeners() {
        // Returns the live list, so changes by callers affect which listeners are notified.
        return executeListeners;
    }

    /**
     * Runs the stage for each instance of the module; a failure on one instance is logged and the
     * others still run.
     */
    private void callLifeCycleEntryPoints(final LifeCycleEntryPoint.Stage stage, Module mod,
                                          boolean async) {
        for (LoadedModuleInstance instance : getInstances4Module(mod.getId())) {
            try {
                callLifeCycleEntryPointsForInstance(stage, instance.getObject(), async);
            } catch (Exception ex) {
                log.error("Lifecycle entrypoint could not be executed {} on instance {} ", stage.getName(), instance, ex);
            }

        }
    }

    /**
     * Runs the stage for every instance in the current snapshot, with no per-instance error
     * handling.
     */
    private void callLifeCycleEntryPoints(LifeCycleEntryPoint.Stage stage, boolean async) {
        for (LoadedModuleInstance inst : loadedData.id2Instance.values()) {
            callLifeCycleEntryPointsForInstance(stage, inst.getObject(), async);
        }
    }

    /**
     * With async set, starts a daemon thread named "LifeEntryPointCaller-<stage> <instance>" that
     * re-enters synchronously. Otherwise each life-cycle entry point of the module with this stage
     * runs in turn. Each one gets a routing context built from the global configuration, which is
     * cleared afterwards, and is called with no parameters or channel.
     */
    private void callLifeCycleEntryPointsForInstance(final LifeCycleEntryPoint.Stage stage,
                                                     final ModuleInstance inst, boolean async) {
        if (inst == null) {
            return;
        }

        if (async) {

            Thread th = new Thread(
                    () -> callLifeCycleEntryPointsForInstance(stage, inst, false),
                    "LifeEntryPointCaller-" + stage.getName() + " " + inst.getName());
            th.setDaemon(true);
            th.start();
            return;
        }

        // Instances whose module is not loaded run nothing.
        LoadedModule mod = getModule(inst.getModuleId());
        if (mod == null) {
            return;
        }

        for (EntryPoint ep : ((Module) mod.getObject()).getEntryPoints()) {

            if (ep instanceof LifeCycleEntryPoint
                    && ((LifeCycleEntryPoint) ep).getStage() == stage) {

                // setup call handling context for server contiguration
                Callhandling callhandling = (Callhandling) StarfaceComponentProvider
                        .getInstance().fetch(Callhandling.class);
                GlobalRoutingConfiguration globalRoutingConfiguration = callhandling
                        .getConfigurationModelApi().getGlobalRoutingConfiguration();
                GlobalLineConfiguration globalLineConfiguration = callhandling
                        .getConfigurationModelApi().getGlobalLineConfiguration();

                CallRoutingContextStore store = null;

                // If the context cannot be set up, a warning is logged and the entry point still
                // runs; store stays null only when fetching it failed.
                try {
                    store = StarfaceComponentProvider.getInstance().fetch(CallRoutingContextStore.class);
                    store.setupContext(globalRoutingConfiguration, globalLineConfiguration);
                } catch (Exception ex) {
                    log.warn("LifeCycleEntryPoint warning setting up call context " + inst);
                }

                // call the entry point
                try {
                    // callEntryPoint throws only for shutdown or a blank id; anything thrown is
                    // logged here so the next entry point still runs.
                    callEntryPoint(inst.getId(), ep.getId(), null, null, null);
                } catch (Exception ex) {
                    log.error("callEntryPoint", ex);
                }

                // clear the call handling context
                if (store != null) {
                    store.clearContext();
                }
            }
        }
    }

    /**
     * Live map; changes by callers affect the scopes handed to later calls.
     */
    public Map<String, Map<Object, Object>> getModuleScopes() {
        return moduleScopes;
    }

    public Map<String, Map<Object, Object>> getInstanceScopes() {
        return instanceScopes;
    }

    /**
     * Null during shutdown, otherwise the instance's logger from the log component.
     */
    public ILogger getLoggerForInstance(String instanceId) {
        if (shutdown.get()) {
            return null;
        }
        return logComponent.getLogger(instanceId);
    }

    public List<Level> getAvailableLogLevels() {
        return logComponent.getAvailableLogLevels();
    }

    /**
     * SystemShutdown entry points run synchronously while the flag is still false, so
     * callEntryPoint still accepts them. Then the flag is set, and only the first caller goes on:
     * notify listeners, stop managed threads, stop the reaper, interrupt active callers, shut down
     * modules and Derby, and stop sub components.
     */
    @Override
    protected void shutdownComponent() {
        log.info("Shut down module system");
        if (!shutdown.get()) {
            callLifeCycleEntryPoints(LifeCycleEntryPoint.Stage.SystemShutdown, false);
        }

        if (shutdown.getAndSet(true)) {
            return;
        }
        dispatchPrepareToShutdownEvent();
        if (threadManager != null) {
            threadManager.shutDown(1, TimeUnit.SECONDS);

        }
        callReaperThread.interrupt();
        // Caller threads are interrupted and the list cleared under its lock, so no call is reaped
        // or interrupted twice afterwards.
        synchronized (activeCalls) {
            for (ActiveCall call : activeCalls) {
                call.callerThread.interrupt();
            }
            activeCalls.clear();
        }

        shutdownModules();
        if (dataSource != null) {
            dataSource.shutdown();
            dataSource = null;
        }
        shutdownSubComponents();
    }

    /**
     * Loads the key store from "module.jks" next to this class, leaving it null on failure. Then
     * it sets the repository directories, starts sub components, the reaper and the thread
     * manager, and opens Derby under the system var directory's "persistence" folder. The thread
     * manager and persister exist before initImpl, because loading and life-cycle calls use them.
     */
    @Override
    protected void startComponent() throws Throwable {
        if (shutdown.get()) {
            throw new ModuleException("Module system is down");
        }
        try {
            keyStore = KeyStore.getInstance("jks");
            keyStore.load(getClass().getResourceAsStream("module.jks"),
                    "geheim".toCharArray());
        } catch (Exception th) {
            log.error("Loading of module.jks failed", th);
            keyStore = null;
        }

        modulesRepoDir = ModuleRegistry.MODULES_REPO_DIR;
        instancesRepoDir = ModuleRegistry.MODULES_INSTANCE_DIR;
        startSubComponents();
        // Every 10 seconds removes calls older than INTERRUPT_TIMEOUT and interrupts their
        // threads, so a call started at time t is interrupted at the first check after t +
        // 86,400,000 ms. The loop ends when the thread is interrupted, during sleep or between
        // checks.
        callReaperThread = new Thread(() -> {

            while (!Thread.interrupted()) {
                try {
                    synchronized (activeCalls) {

                        long time = System.currentTimeMillis();
                        Iterator<ActiveCall> iter = activeCalls.iterator();
                        while (iter.hasNext()) {
                            ActiveCall call = iter.next();
                            if (time > call.time + INTERRUPT_TIMEOUT) {
                                iter.remove();
                                call.callerThread.interrupt();
                            }

                        }
                    }
                } catch (Throwable t) {
                    log.error("Unexpected error", t);
                }

                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    return;
                }
            }

        }, getClass().getName() + "-CallReaper");
        callReaperThread.setDaemon(true);
        callReaperThread.start();
        ThreadGroup tg = new ThreadGroup("Module system");

        // Uncaught exceptions in module threads: ExitException is ignored, InterruptedException is
        // logged at info, anything else as an error.
        threadManager = new ThreadManager(tg, (t, e) -> {

            if (e instanceof ExitException) {
                return;
            }
            if (e instanceof InterruptedException) {
                log.info("Thread terminates on: " + e.getClass().getSimpleName());
            } else {
                log.error("Uncaught Exception", e);
            }
        });

        File dbDir = new File(ModuleRegistry.MODULES_SYSTEM_VAR_DIR, "persistence");
        try {
            dataSource = new DerbyDataSource(dbDir);
        } catch (SQLException e) {
            throw new RuntimeException("Derby database could not be started.", e);
        }

        persister = new DerbyPersister(dataSource);
        initImpl();
    }

    @Override
    protected boolean startupCondition() {
        // No precondition is checked before startComponent.
        return true;
    }


}
