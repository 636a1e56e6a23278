package de.galvimex.starface.module.core.runtime;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.processing.externalService.module.datatypes.WaitingThread;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.events.StarfaceEventService;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.ObjectReference;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.runtime.persistence.IPersister;

import java.io.Closeable;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * The actual implementation of the {@link IAGIRuntimeEnvironment} interface. Also used to run functions from scriptlets.
 * Is cloned by forking functions, so some data must be cloneable when running a function!
 */
public class RuntimeEnvironmentImpl implements IAGIRuntimeEnvironment {
    
    protected StarfaceComponentProvider provider;
    protected StarfaceEventService eventService;
    protected LoadedModule loadedModule;
    protected String callerChannelName;
    protected String blockedChannelName;
    protected Logger log = LogManager.getLogger(getClass());
    //dataDir where the module can save files
    protected File moduleDataDir;
    //InstanceDataDir is a FileDir created for each module instance separately in 'var/files' of the instance dir
    protected File instanceDataDir;
    protected InvocationInfo invocationInfo = new InvocationInfo(); //information about the current call
    protected ModuleRuntime moduleRuntime;
    protected Hashtable<Object, Object> attributes = new Hashtable<>(); // e.g. parameters which can be set by scriptlets and read by functions
    protected final EnumMap<VariableScope, Map<Object, Object>> scopes = new EnumMap<>(VariableScope.class);
    protected ScheduledExecutorService scheduler;
    //a waiting AGI thread that can be used for passing events back to the caller
    protected WaitingThread waitingAgiThread; 
    //ids of module instances that shouldn't react
    protected Set<String> modulesInstanceIds;
    //a token which is used to authenticate access to the module REST API
    protected UUID moduleAccessToken; 
    //set once the call was modified during execution
    protected boolean callModified;
    //the local namespace stores all local variables
    protected Namespace localNamespace;
    //the global namespace in which all root module variables are defined
    protected Namespace globalNamespace;
    //shall be set to an actual exception if one was thrown by a function executed inside this env
    //for the first level of function execution this exception shall always be null and only be set
    //if the function from this env was called by another function directly
    protected Throwable rootCause;

    /**
     * Only used by cloneForFork, which fills the fields itself.
     */
    protected RuntimeEnvironmentImpl() {
    
    }

    /**
     * public constructor that's used when the first function is called from a parent service.
     *
     * @param loadedModule   the parent loadedModule from which this env is created
     * @param moduleInstance the parent moduleInstance container
     */
    public RuntimeEnvironmentImpl(LoadedModule loadedModule, LoadedModuleInstance moduleInstance) {
        // Local and global start as the same namespace, so top-level definitions land in the
        // global one.
        this.globalNamespace = loadedModule.createNamespace();
        this.localNamespace = globalNamespace;
        moduleDataDir = new File(loadedModule.getDir(), "var/files");
        instanceDataDir = new File(moduleInstance.getDir(), "var/files");
        this.loadedModule = loadedModule;
        this.invocationInfo.setModule(loadedModule.getObject());
    }

    /**
     * access token used by modules to identify itself to the REST Api
     */
    @Override
    public UUID getModuleAccessToken() {
        return moduleAccessToken;
    }

    /**
     * set the access token that should be used to access the REST Api
     *
     * @param moduleAccessToken a UUID accessToken
     */
    public void setModuleAccessToken(UUID moduleAccessToken) {
        this.moduleAccessToken = moduleAccessToken;
    }

    /**
     * Clone this {@link RuntimeEnvironmentImpl} for a forked execution
     *
     * @return the cloned environment
     */
    public RuntimeEnvironmentImpl cloneForFork() {
        RuntimeEnvironmentImpl ret = new RuntimeEnvironmentImpl();
        // Deep copy via Java serialization, so the fork's variable changes are not seen by this
        // environment. Every variable value must be serializable or the clone throws.
        ret.globalNamespace = SerializationUtils.clone(this.globalNamespace);
        // Block-level namespaces of this environment are not carried over. The fork starts at its
        // copied global namespace.
        ret.localNamespace = ret.globalNamespace;
        ret.moduleDataDir = SerializationUtils.clone(this.moduleDataDir);
        ret.provider = this.provider;
        ret.eventService = this.eventService;
        ret.loadedModule = this.loadedModule;

        ret.invocationInfo = new InvocationInfo(this.invocationInfo.getAllCallstackElements());
        ret.invocationInfo.setEntryPoint(this.invocationInfo.getEntryPoint());
        ret.invocationInfo.setModule(this.invocationInfo.getModule());
        ret.invocationInfo.setModuleInstance(this.invocationInfo.getModuleInstance());
        // Records the thread calling cloneForFork, not a thread that may later run the fork.
        ret.invocationInfo.setThreadId(Thread.currentThread().threadId());
        ret.invocationInfo.setThreadName(Thread.currentThread().getName());

        ret.moduleRuntime = this.moduleRuntime;
        ret.log = LogWrapper.cloneForNewEnvironment(log, ret);
        // The Module and Instance scope maps are shared by reference, not copied, so writes in the
        // fork are visible here. Attributes, channel names, instanceDataDir and the waiting thread
        // start unset in the fork.
        ret.setScope(VariableScope.Module, this.getScope(VariableScope.Module));
        ret.setScope(VariableScope.Instance, this.getScope(VariableScope.Instance));

        ret.scheduler = this.scheduler;
        ret.moduleAccessToken = this.moduleAccessToken;
        return ret;
    }
    
    /**
     * Append a new local namespace to this execution. Should be called whenever a new block (e.g. loop) is entered
     *
     * @return the new {@link Namespace}
     */
    public Namespace appendLocalNamespace() {
        localNamespace = new Namespace(localNamespace);
        return localNamespace;
    }

    /**
     * Pop the current local namespace. Should be called whenever a block (e.g. loop) is exited
     *
     * @return the resulting {@link Namespace}
     */
    public Namespace popLocalNamespace() {
        // The root namespace is never popped. Popping at the root returns it unchanged.
        if (localNamespace.getParent() != null) {
            localNamespace = localNamespace.getParent();
        }
        return localNamespace;
    }
    /**
     * Creates a new local namespace containing only the root global namespace variables
     * @return the new local namespace resulting
     */
    public Namespace replaceLocalNamespace() {
        // The parent is the global namespace, so the caller's block-local variables are not
        // visible in the new one.
        localNamespace = new Namespace(globalNamespace);
        return localNamespace;
    }

    /**
     * Restores a namespace e.g. after a function is done 
     * @param ns the namespace to restore
     */
    public void restoreLocalNamespace(Namespace ns) {
    	localNamespace = ns;
    }

    @Override
    public StarfaceComponentProvider provider() {
        return provider;
    }

    /**
     * Set the {@link StarfaceComponentProvider} for this environment
     *
     * @param provider
     */
    public void setProvider(StarfaceComponentProvider provider) {
        this.provider = provider;
    }

    @Override
    public Logger getLog() {
        return log;
    }

    /**
     * Set a log provider for this environment
     *
     * @param log
     */
    public void setLog(Logger log) {
        this.log = log;
    }

    @Override
    public Connection getDbConnection() {
        if (loadedModule != null) {
            try {
                // Each call opens a new connection with autocommit on and READ_COMMITTED
                // isolation, and the caller must close it. Null is returned when there is no
                // module or on an SQLException, which is logged.
                Connection dbConnection = loadedModule.getDataSource(true).getConnection();
                dbConnection.setAutoCommit(true);
                dbConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                return dbConnection;
            } catch (SQLException e) {
                getLog().error("Unable create db connection due error", e);
            }
        }
        return null;
    }

    /**
     * Invoke another {@link Function}.
     *
     * @param funcReference function reference
     * @param env the {@link RuntimeEnvironmentImpl} instance to execute this function in
     * @throws Exception thrown when any error happens
     */
    public void invokeFunction(ObjectReference funcReference, RuntimeEnvironmentImpl env) throws Exception {
        LoadedFunction lf = moduleRuntime.getLoadedFunction(funcReference);
        if (lf == null) {
            throw new FunctionNotFoundException(funcReference);
        }

        lf.invoke(env);
    }

    public Map<String, Object> invokeFunctionFromScriptlet(String domain, String functionId, Map<String, Object> params) throws Exception {
        ObjectReference ref = new ObjectReference(domain, functionId, "");
        LoadedFunction lfunc = moduleRuntime.getLoadedFunction(ref);
        if (lfunc == null) {
            throw new FunctionNotFoundException(ref);
        }

        Function func = lfunc.getObject();
        Map<String, Object> ret = new HashMap<>(func.getOutputVars().size());

        //needed in case the local namespace gets modified by later calls
        final var oldNs = this.getLocalNamespace();
        //a fresh local namespace that contains only the root global variables
        final var newNs = this.replaceLocalNamespace();

        for (Variable variable : func.getInputVars()) {
            Object val = variable.getType().cast(params.get(variable.getName()));
            // A parameter missing from params is looked up as null before the cast.
            newNs.defineVariable(variable.getId(), val);
        }

        for (Variable variable : func.getOutputVars()) {
            // Declaring outputs in the fresh namespace keeps the function's writes here instead of
            // in a global variable with the same id.
            newNs.defineVariable(variable.getId(), null);
        }

        try {
            lfunc.invoke(this);

            for (Variable variable : func.getOutputVars()) {
                // Read from the current local namespace, which the invoked function may have replaced.
                ret.put(variable.getName(), this.getLocalNamespace().getVariableValue(variable.getId()));
            }
        } finally {
            //restore old namespace so variables are no longer visible
            this.restoreLocalNamespace(oldNs);
        }
        return ret;
    }

    @Nullable
    @Override
    public File findResourceFile(String resource) {
        // Lookup order: a loaded module resource, then the instance data dir, then the path as
        // given (absolute, or relative to the working directory). Only regular files match, and
        // blank input gives null.
        if (StringUtils.isBlank(resource)) {
            return null;
        }
        FileResource fr = moduleRuntime.getLoadedResource(resource);
        if (fr != null) {
            return fr.getRealFile();
        }
        //module might also use files from dataDir
        File ret = new File(getDataDir(), resource);
        if (ret.exists() && ret.isFile()) {
            return ret;
        }
        ret = new File(resource);
        if (ret.exists() && ret.isFile()) {
            return ret;
        }
        return null;
    }

    public File createNewDataFile(String extension) {
        File ret;
        do {
            // Example: extension "txt" gives "<random-uuid>.txt", and a blank extension gives no
            // dot. Names are retried until one does not exist. The file itself is not created,
            // only its parent dirs.
            ret = new File(moduleDataDir, UUID.randomUUID() + (StringUtils.isBlank(extension) ? StringUtils.EMPTY : "." + extension));
        } while (ret.exists());
        ret.getParentFile().mkdirs();
        return ret;
    }

    public Namespace getLocalNamespace() {
        return localNamespace;
    }

    public Namespace getGlobalNamespace() {
        return globalNamespace;
    }

    /**
     * throwable thrown by a function executed inside this env
     * @return rootCause throwable
     */
    public Throwable getRootCause() {
        return rootCause;
    }

    /**
     * set a throwable as a root cause
     * @param rootCause an exception thrown
     */
    public void setRootCause(Throwable rootCause) {
        this.rootCause = rootCause;
    }

    @Override
    public File getDataDir() {
        // Returns the instance dir. setDataDir changes the module dir, not this one.
        return getInstanceDataDir();
    }

    /**
     * Set the data dir for this module. Should not be called by running functions!
     *
     * @param dataDir the data dir to set for this module
     */
    public void setDataDir(File dataDir) {
        this.moduleDataDir = dataDir;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File getInstanceDataDir() {
        return instanceDataDir;
    }

    /**
     * {@inheritDoc}
     * 
     * @param id the id of the resource
     */
    @Override
    public FileResource getResourceDescriptor(String id) {
        return moduleRuntime.getLoadedResource(id);
    }

    @Override
    public IPersister getPersister() {
        if (loadedModule != null) {
            return loadedModule.getPersister();
        }
        return null;
    }

    @Override
    public InvocationInfo getInvocationInfo() {
        return invocationInfo;
    }

    @Override
    public Collection<FileResource> getAllFileResources() {
        return moduleRuntime.getAllFileResources();
    }

    @Override
    public Map<Object, Object> getAttributes() {
        return attributes;
    }

    /**
     * Get the parent {@link ModuleRuntime} instance.
     *
     * @return the parent {@link ModuleRuntime} instance.
     */
    public ModuleRuntime getModuleRuntime() {
        return moduleRuntime;
    }

    /**
     * Set the parent {@link ModuleRuntime} instance.
     *
     * @param moduleRuntime the parent {@link ModuleRuntime} instance.
     */
    public void setModuleRuntime(ModuleRuntime moduleRuntime) {
        this.moduleRuntime = moduleRuntime;
    }

    /**
     * Trigger the debug step before executing.
     */
    public void debugStepBeforeExecuting() {
        // Listeners are called in list order on the executing thread.
        if (!this.moduleRuntime.getExecuteListeners().isEmpty()) {
            for (IExecuteListener debugger : this.moduleRuntime.getExecuteListeners()) {
                debugger.beforeExecuting(this);
            }
        }
    }

    /**
     * Trigger the debug step after executing.
     */
    public void debugStepAfterExecuting() {
        if (!this.moduleRuntime.getExecuteListeners().isEmpty()) {
            for (IExecuteListener debugger : this.moduleRuntime.getExecuteListeners()) {
                debugger.afterExecuting(this);
            }
        }
    }

    /**
     * Notify the debug listener about an execution that was completed.
     */
    public void completeExecution() {
        if (!this.moduleRuntime.getExecuteListeners().isEmpty()) {
            for (IExecuteListener debugger : this.moduleRuntime.getExecuteListeners()) {
                debugger.executionCompleted(this);
            }
        }

    }

    /**
     * Set the {@link ScheduledExecutorService} instance to use
     *
     * @param scheduledExecutorService
     */
    public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
        this.scheduler = scheduledExecutorService;
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return scheduler.schedule(callable, delay, unit);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return scheduler.submit(task);
    }

    @Override
    public void closeFinally(Closeable closeable) {
        // Namespace forwards this to the root of the local chain, where it is closed by
        // closeCloseableVars.
        localNamespace.addCloseableVar(closeable);
    }

    @Override
    public synchronized boolean hasOpenChannel() {
        // A live caller channel answers true. Otherwise the blocked channel decides. Lookup
        // failures count as not up.
        if (callerChannelName != null) {
            try {
                ModuleBusinessObject moduleBusinessObject = provider().fetch(ModuleBusinessObject.class);
                if (moduleBusinessObject.isChannelUp(callerChannelName)) {
                    return true;
                }
            } catch (Exception e) {
            }
        }

        if (blockedChannelName != null) {
            try {
                ModuleBusinessObject moduleBusinessObject = provider().fetch(ModuleBusinessObject.class);
                if (!moduleBusinessObject.isChannelUp(blockedChannelName)) {
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) {
            }
        }

        return false;
    }

    @Override
    public synchronized String blockChannelName() {
        // Moves the caller name into the blocked slot. Without a caller channel it returns null.
        // Blocking twice without unblocking throws.
        if (callerChannelName == null) {
            return null;
        } else {
            if (blockedChannelName != null) {
                throw new IllegalStateException("A channel is already blocked");
            }

            blockedChannelName = callerChannelName;
            callerChannelName = null;

            return blockedChannelName;
        }
    }

    @Override
    public synchronized String unblockChannelName() {
        // Without a blocked channel the current caller name is returned unchanged.
        if (blockedChannelName == null) {
            return callerChannelName;
        } else {

            callerChannelName = blockedChannelName;
            blockedChannelName = null;

            return callerChannelName;
        }
    }

    @Override
    public Map<Object, Object> getScope(VariableScope scope) {
        // The System scope is a static map shared by all environments and is never stored in
        // scopes. Other scopes get a Hashtable, created on first access under the scopes lock.
        if (scope == VariableScope.System) {
            return ModuleRuntime.getSystemScopeVariables();
        }

        synchronized (scopes) {
            return scopes.computeIfAbsent(scope, k -> new Hashtable<>());
        }
    }

    public void setScope(VariableScope scope, Map<Object, Object> map) {
        // The null check only applies when assertions are enabled.
        assert (map != null);
        synchronized (scopes) {
            scopes.put(scope, map);
        }
    }

    @Override
    public Map<Object, Object> getInstanceContext() {
        return getScope(VariableScope.Instance);
    }

    @Override
    public Map<Object, Object> getModuleContext() {
        return getScope(VariableScope.Module);
    }

    @Override
    public File getModuleDataDir() {
        return moduleDataDir;
    }

    @Override
    public StarfaceEventService getEventService() {
        return eventService;
    }

    /**
     * Set the {@link StarfaceEventService} instance for this env
     *
     * @param eventService
     */
    public void setEventService(StarfaceEventService eventService) {
        this.eventService = eventService;
    }

    @Override
    public String getCallerChannelName() {
        return callerChannelName;
    }

    @Override
    public String getBlockedChannelName() {
        return blockedChannelName;
    }

    /**
     * Set the caller channel name
     *
     * @param callerChannelName
     */
    @Override
    public void setCallerChannelName(String callerChannelName) {
        this.callerChannelName = callerChannelName;
    }

    @Override
    public WaitingThread getWaitingAgiThread() {
        return waitingAgiThread;
    }

    /**
     * Set the {@link WaitingThread} instance of this env.
     *
     * @param waitingAgiThread the waitingAgiThread to set
     */
    public void setWaitingAgiThread(WaitingThread waitingAgiThread) {
        this.waitingAgiThread = waitingAgiThread;
    }

    @Override
    public void setIgnoreModuleInstanceIds(Set<String> modulesInstanceIds) {
        this.modulesInstanceIds = modulesInstanceIds;
    }

    @Override
    public Optional<Set<String>> getIgnoreModuleInstanceIds() {
        return Optional.ofNullable(modulesInstanceIds);
    }

    @Override
    public boolean isCallModified() {
        return callModified;
    }

    @Override
    public void setCallModified() {
        callModified = true;
    }

    /**
     * Without a module, a new empty list is returned, and adding to it has no effect anywhere.
     */
    public List<BasicError> getModuleBasicErrorList() {
        if (loadedModule != null && loadedModule.getObject() != null) {
            return loadedModule.getObject().getErrors();
        }
        return new ArrayList<>();
    }
    
    public LoadedFunction getLoadedModuleFunction(final String function) {
        // Matches on the function name, not the map key. The first match in iteration order is
        // returned, null if none.
        for (Map.Entry<String, LoadedFunction> loadedFunction: loadedModule.getLoadedFunctions().entrySet()) {
            String targetName = loadedFunction.getValue().getObject().getName();
            if (function.equals(targetName)) {
                return loadedFunction.getValue();
            }
        }
        return null;
    }
}
