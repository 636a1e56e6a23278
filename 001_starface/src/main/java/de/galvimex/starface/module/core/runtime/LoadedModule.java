/*
 * Wraps a loaded Module with its functions, an embedded Derby database under the module directory,
 * a persister and a pool of reusable executables for each function. invokeFunction takes an
 * executable from the pool or builds a new one, adds the module's input variables to the global
 * namespace, runs it, and returns it to the pool in a finally block. Load phases cascade from the
 * module to each of its functions. The database is created lazily by getDataSource(true) or
 * getPersister; shutdown and freeze do nothing until it exists.
 */
package de.galvimex.starface.module.core.runtime;

import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleException;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.Resource;
import de.galvimex.starface.module.core.runtime.executables.FunctionExec;
import de.galvimex.starface.module.core.runtime.executables.IExecutable;
import de.galvimex.starface.module.core.runtime.executables.JavaFunctionExec;
import de.galvimex.starface.module.core.runtime.persistence.DerbyPersister;
import de.galvimex.starface.module.core.runtime.persistence.IPersister;
import de.galvimex.starface.util.cache.ICache;
import de.galvimex.starface.util.cache.SoftReferenceCache;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;

public class LoadedModule extends LoadedObject<Module>{
	/**
	 * Stays null until getDataSource(true) runs; every method that reads or sets it is
	 * synchronized on this object.
	 */
	private EmbeddedDataSource dataSource;
	
	/**
	 * getLoadedFunctions returns this map itself, so callers fill it and see later changes.
	 */
	private Map<String,LoadedFunction> loadedFunctions = new HashMap<>();

	private IPersister persister;
	
	/**
	 * Pools keyed by function id, each holding executables returned after a run; access is guarded
	 * by locking this map, not the module.
	 */
	private Map<Object,ICache<IExecutable>> executableCache = new HashMap<>();
	
	
	public LoadedModule(Module component,File dir) {
		super(component, dir);
	}

	@Override
	public void phase1() throws Exception {
		// The base phase runs before the functions' phases.
		super.phase1();
		for (LoadedFunction lf : loadedFunctions.values()){
			lf.phase1();
		}
		
	}
	
	@Override
	public void phase2() {
		for (LoadedFunction lf : loadedFunctions.values()){
			lf.phase2();
		}
		
	}
	
	private EmbeddedDataSource createDataSource() {
		EmbeddedDataSource ret = new EmbeddedDataSource();
		// The database lives in dir/var/db, and the "create" attribute makes Derby create it on
		// the first connection.
		ret.setDatabaseName(new File(getDir(),"var/db").getAbsolutePath());
		ret.setCreateDatabase("create");
		
		return ret;
	}

	/**
	 * Derby shuts a database down through a connection attempt that carries the shutdown
	 * attribute; that attempt reports its result as an SQLException, which is ignored here.
	 * Setting create to false keeps this connection from building a new database.
	 */
	public synchronized void shutdown(){
		if (dataSource != null){
			dataSource.setShutdownDatabase("shutdown");
			dataSource.setCreateDatabase("false");
			try {
				dataSource.getConnection();
			}
			catch (SQLException e){}
		}
	}
	
	/**
	 * Returns at once if no database was ever created; try-with-resources closes the connection
	 * and the statement after the freeze call.
	 */
	public synchronized void freeze()throws Exception{
		if (dataSource == null){
			return;
		}
		try(Connection con = dataSource.getConnection(); PreparedStatement stmt = con.prepareStatement("CALL SYSCS_UTIL.SYSCS_FREEZE_DATABASE()")){
			stmt.execute();
		}
	}
	

	public Map<String, LoadedFunction> getLoadedFunctions() {
		return loadedFunctions;
	}
	
	/**
	 * Builds a root namespace with no parent. An input variable whose value is a resource id gets
	 * that resource's runtime value; any other input keeps its raw value. The loaded file
	 * resources are then defined under the ids of the variables they create.
	 */
	public Namespace createNamespace() {
		Namespace ret = new Namespace(null);
		for (Variable variable : getObject().getInputVars()){
			Resource res = getObject().getResource(variable.getValue());
			if (res != null){
				ret.defineVariable(variable.getId(), res.getRuntimeValue());
			}
			else {
				ret.defineVariable(variable.getId(), variable.getValue());
			}
		}
		for (FileResource res : this.getLoadedResources().values()){
			Variable variable = res.createVariable();
			ret.defineVariable(variable.getId(), res.getRuntimeValue());
		}
		return ret;
	}
	
	@Override
	public String toString() {
		return getObject().toString();
	}

	
	/**
	 * Creating the persister forces the database into existence.
	 */
	public synchronized IPersister getPersister(){
		if (persister == null) persister = new DerbyPersister(getDataSource(true));
		return persister;
	}
	
	/**
	 * A variable is added only when it is absent, so values the caller already set take
	 * precedence, and each value is cast through its declared type. Only the first exception is
	 * stored as the root cause, so when invocations nest, the innermost failure is kept. The
	 * executable goes back to the pool even when execution fails.
	 */
	public void invokeFunction(LoadedFunction func, RuntimeEnvironmentImpl env) throws Exception {
		IExecutable executable = getExecutable(func.getObject().getId(), func);
		if (executable == null) {
			throw new ModuleException("Could not create executable object for function: " + func.getObject());
		}
		Namespace ns = env.getGlobalNamespace();
		// Define the module input variables not yet present in the global namespace
		for (Variable variable : getObject().getInputVars()){
			if (!ns.hasVariable(variable.getId())){
				Object val = variable.getType().cast(variable.getValue());
				ns.defineVariable(variable.getId(), val);
			}
		}
		try {
			executable.execute(env);
		}
		catch(Exception e) {
			if (env.getRootCause() == null) {
				env.setRootCause(e);
			}
			throw e;
		}
		finally {
			returnExecutable(func.getObject().getId(), executable);		
		}	
	}
	
	/**
	 * The lock covers only the pool lookup; construction happens outside it. When two calls arrive
	 * while the pool is empty, each builds its own executable, and both are pooled afterwards. A
	 * set implementation class selects JavaFunctionExec; otherwise FunctionExec is used.
	 */
	private IExecutable getExecutable(Object id, LoadedFunction comp) throws SyntaxErrorException{
		ICache<IExecutable> cache = null;
		IExecutable executable = null;
		synchronized (executableCache) {
			cache = executableCache.get(id);
			if (cache != null){
				executable = cache.get();
			}
		}
		if (executable == null){
			if (comp.getImplementationClass() != null){
				executable = new JavaFunctionExec(null, comp.getObject(), comp.getImplementationClass());
			}
			else{
				executable = new FunctionExec(comp.getObject());
			}
		}
		return executable;
	}
	/**
	 * Creates the pool for an id the first time an executable for it is returned.
	 */
	private void returnExecutable(String id, IExecutable exec){
		synchronized (executableCache) {
			ICache<IExecutable> cache = executableCache.get(id);
			if (cache == null){
				cache = new SoftReferenceCache<>();
				executableCache.put(id, cache);
			}
			cache.add(exec);
		}
	}

	/**
	 * With autocreate false, this returns null until some earlier call has created the source.
	 */
	public synchronized DataSource getDataSource(boolean autocreate) {
		if (dataSource == null && autocreate){
			dataSource = createDataSource();
		}
		return dataSource;
	}	
}
