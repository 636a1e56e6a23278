/*
 * Packs a module directory into a jar whose manifest names the module id and spec version. It also
 * unpacks such a jar into a fresh temporary directory, which is then loaded as a module. The
 * manifest check runs before extraction, so a jar without a usable spec version or id is rejected
 * before anything is written to disk.
 */
package de.galvimex.starface.module.core.runtime.io;

import de.galvimex.commons.util.JarUtil;
import de.galvimex.starface.StarfaceProductConfiguration;
import de.galvimex.starface.StarfaceReleaseInfo;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.runtime.InvalidModuleException;
import de.galvimex.starface.module.core.runtime.LoadedModule;
import de.galvimex.starface.module.core.runtime.LoadedObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class can import and export a module and its files to one compact file.
 */
public class ModuleImporterExporter {
	
	private static final String MODULE_SPEC_VERSION = "StarfaceModule_SpecVersion";
	private static final String OBJECT_ID = "ObjectId";
	
	
	/**
	 * Exports the given module to a file.
	 * 
	 * @param module the module to export
	 * @param targetFile the target file
	 * @throws IOException
	 */
	public static void exportPacket(LoadedObject<? extends ExecutableObject> module, File targetFile) throws IOException {
		
		if(!module.getDir().exists()) {
			// A missing module directory ends the export silently, and no target file is written.
			return;
		}
		
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue(OBJECT_ID, module.getObject().getId());
		manifest.getMainAttributes().putValue(MODULE_SPEC_VERSION, Integer.toString(5));
		
		List<File> filesToexport = new LinkedList<>();
		
		// Only top-level files and everything below a top-level res folder are packed; all other
		// subdirectories are left out.
		for (File topFile : module.getDir().listFiles()) {
			
			if(topFile.isDirectory() && topFile.getName().equals("res")) {
				filesToexport.addAll(FileUtils.listFiles(topFile, FileFilterUtils.trueFileFilter(), FileFilterUtils.trueFileFilter()));
			}
			
			if(topFile.isFile()) {
				filesToexport.add(topFile);
			}
			
		}
		
		
		// JAR_CREATOR is a static field set on each export, so concurrent exports share whichever
		// value was set last.
		JarUtil.JAR_CREATOR = StarfaceProductConfiguration.getProductLabel() + " Version " + StarfaceReleaseInfo.getVersion();
		JarUtil.createJar(manifest, module.getDir(), filesToexport, false, targetFile);
		
	}
	
	/**
	 * Imports a module packet from jar or zip file.
	 * 
	 * @param jarFile the module jar
	 * @return an instance of <code>LoadedModule</code>
	 * @throws InvalidModuleException
	 * @throws IOException
	 */	
	public static LoadedModule preloadModule(File jarFile) throws InvalidModuleException, IOException {
		
		File targetDir = null;
		
		Manifest manifest;
		
		// The manifest is read and the jar closed before extraction starts.
		try(JarFile jar = new JarFile(jarFile)) {
			manifest = jar.getManifest();
		}
		
		try {
			
			// A random subfolder of the temp directory gives each import its own extraction
			// target.
			targetDir = new File(de.galvimex.starface.helpers.FileUtils.getTempDir(), UUID.randomUUID().toString());
			
			checkModuleManifest(manifest);
			
		    if(targetDir.exists()) FileUtils.deleteDirectory(targetDir);
			
			JarUtil.extractJar(jarFile, targetDir);
			
			ModulePersister pers = new ModulePersister();
			LoadedModule module = pers.loadModule(targetDir);
			
			return module;
		} catch (InvalidModuleException | IOException em) {
			// An InvalidModuleException or IOException removes the extracted directory; deletion errors are
			// swallowed so the original exception propagates.
			if(targetDir != null)
				try { FileUtils.forceDelete(targetDir); } catch (IOException e) { }
			
			throw em;
		}
	}
	
	private static String readObjectId(Manifest manifest) {
		return manifest.getMainAttributes().getValue(OBJECT_ID);
	}
	
	private static void checkModuleManifest(Manifest manifest) throws InvalidModuleException {
		
		String val;
		Integer version;
		
		// A jar with no manifest yields null from getManifest and is rejected here.
		if(manifest == null) throw new InvalidModuleException("Missing module manifest");
		
		val = manifest.getMainAttributes().getValue(MODULE_SPEC_VERSION);
		
		try {
			// A missing attribute gives Integer.valueOf(null), which throws NumberFormatException
			// and is reported as an unknown version. "4" and "5" pass, while "6" is rejected.
			version = Integer.valueOf(val);
			
			if(version.compareTo(Integer.valueOf(5)) > 0) 
				throw new InvalidModuleException("Incompatible module spec version " + version);
			
		} catch (NumberFormatException e) {
			throw new InvalidModuleException("Unknown module spec version");
		}
		
		val = readObjectId(manifest);
		
		// A blank check also rejects a missing, empty or whitespace-only id.
		if(StringUtils.isBlank(val)) throw new InvalidModuleException("Unknown module id");
	}

}
