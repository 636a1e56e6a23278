package de.galvimex.starface.module.core.runtime.io;

import de.galvimex.commons.io.TransactionalFileOutputStream;
import de.galvimex.starface.module.core.model.JaxbPersister;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.runtime.LoadedModuleInstance;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModuleInstancePersister {
	
	private Logger log = LogManager.getLogger(getClass());
	
	/**
	 * Each child of rootDir is treated as an instance directory; a missing rootDir yields an empty
	 * list, and a failing child is logged and skipped.
	 */
	public List<LoadedModuleInstance> loadInstances(File rootDir) {
		
		List<LoadedModuleInstance> ret = new ArrayList<>();
		
		if(!rootDir.exists() || !rootDir.isDirectory()) return ret;
		
		LoadedModuleInstance lm;
		
		for (File file : rootDir.listFiles()) {
			
			try {
				lm = loadModuleInstance(file);
				if(lm != null) ret.add(lm);
			} catch (Exception e) {
				log.warn("Module instance loading failed. Directory: " + file.getAbsolutePath(), e);
			}
			
		}
		
		return ret;
	}
	
	/**
	 * Persists a given module instance in an XML file.
	 * 
	 * @param instance the module instance to persist
	 * @param destination the destination to write the file
	 * @throws IOException thrown if a io error occurs while writing the xml file
	 * @throws JAXBException thrown if a persistence error occurs
	 */
	public void persist(ModuleInstance instance, File destination) throws IOException, JAXBException {
		
		// On a JAXBException the stream is aborted before close; other exceptions reach close
		// without abort.
		TransactionalFileOutputStream fout = new TransactionalFileOutputStream(destination);
		
		try {
			
			JaxbPersister.marshallObject(instance, fout);
			
		} catch (JAXBException e) {
			fout.abort();
			throw e;
		} finally {
			fout.close();
		}
	}
	
	/**
	 * Loads a module instance from XML file.<br>
	 * If no module instance XML file exists, <code>null</code> is returned.
	 * 
	 * @param dir the directory where the module instance should live
	 * @return an instance of <code>LoadedModuleInstance</code> or <code>null</code> if no module instance exists
	 * @throws JAXBException thrown if a persistence error occurs
	 * @throws FileNotFoundException thrown if a io error occurs while reading the xml file
	 */
	public LoadedModuleInstance loadModuleInstance(File dir) throws JAXBException, FileNotFoundException {
		
		ModuleInstance descriptor = loadDescriptor(dir);
		if (descriptor == null) return null;
		
		LoadedModuleInstance lm = new LoadedModuleInstance(descriptor, dir);
		// Resources are synced on every load, before the instance is returned.
		lm.syncResources();
		
		return lm;
	}

	private ModuleInstance loadDescriptor(File dir) throws JAXBException, FileNotFoundException {
		
		File file = new File(dir, "instance-config.xml");
		
		// A missing or unreadable instance-config.xml means no instance rather than an error.
		if(!file.isFile() || !file.canRead()) return null;
		
		FileInputStream fin = null;
		
		try {
			
			fin = new FileInputStream(file);
			ModuleInstance descriptor = (ModuleInstance) JaxbPersister.unmarshalObject(fin);
			
			return descriptor;
			
		} finally {
			IOUtils.closeQuietly(fin);
		}
	}
}
