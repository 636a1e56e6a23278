/*
 * Base for runtime wrappers that pair a model object with its directory. syncResources reconciles
 * the object's declared file resources with the files under dir/res, keeping matches in
 * loadedResources. The load-phase hooks are empty defaults.
 */
package de.galvimex.starface.module.core.runtime;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.resource.FileResource;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.logging.log4j.LogManager;

public abstract class LoadedObject<T extends ExecutableObject> implements ModuleRegistryLoadPhaseListener{
	private T object;
	private File dir;
	private Map<String, FileResource> loadedResources = new HashMap<>();
	
	public LoadedObject(T component, File dir) {
		super();
		this.object = component;
		this.dir = dir;
	}
	
	/**
	 * Every file under res, searched recursively, is a candidate keyed by its absolute path. A
	 * descriptor accepted by synchronizeWithFileSystem is registered; a rejected one is removed
	 * from the model. Whatever is still in the map afterwards is deleted, so a matching file
	 * survives only if synchronizeWithFileSystem takes it out of the map.
	 */
	public void syncResources(){
		
		final File resDir = new File(dir,"res");
		Map<String, File> availableFiles = new HashMap<>();
		if (resDir.isDirectory() && resDir.exists()){
			for (File file : FileUtils.listFiles(resDir, FileFilterUtils.trueFileFilter(),FileFilterUtils.trueFileFilter())){
				availableFiles.put(file.getAbsolutePath(),file);
			}
		}
		
		final Iterator<FileResource> iter = getObject().getFileResources().iterator();
		while (iter.hasNext()){
			FileResource fres = iter.next();
			if (fres.synchronizeWithFileSystem(resDir, availableFiles)){
				loadedResources.put(fres.getId(), fres);
			}
			else {
				LogManager.getLogger(ModuleRuntime.class).warn("Delete orphan resource descriptor: " + fres.getName());
				getObject().removeResource(fres.getId());
			}
		}
		for (File file : availableFiles.values()){
			LogManager.getLogger(ModuleRuntime.class).warn("Delete orphan resource file: " + file.getAbsolutePath());
			file.delete();
			// This removes the parent directory only when it has become empty.
			file.getParentFile().delete();
		}
		
		
	}
	@Override
	public void phase1() throws Exception {
		
	}

	@Override
	public void phase2() {
		
	}
	public T getObject() {
		return object;
	}
	public File getDir() {
		return dir;
	}
	public Map<String, FileResource> getLoadedResources() {
		return loadedResources;
	}
}
