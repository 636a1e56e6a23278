/*
 * Class loader for a module directory. On construction it records every .jar in the directory tree
 * and eagerly defines every .class file found there, keeping each class and its bytes. Lookups
 * that the parent cannot satisfy go through findClass to the recorded jars, which are opened once
 * and cached. Libraries and resources are looked up first by the base implementation, then as
 * files relative to the directory, and resources also inside the jars.
 */
package de.galvimex.starface.module.core.runtime.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class allows the implementation of custom classloading from file system.
 */
public class FileClassLoader extends ClassLoader {
	
	private Logger log = LogManager.getLogger(getClass());
	private File directory;
	/**
	 * Keyed by the source .class file and filled only by the eager directory load, never by
	 * classes found in jars.
	 */
	private Map<File, Class<?>> classes = new HashMap<File, Class<?>>();
	private Map<File, JarFile> openedJars = new HashMap<File, JarFile>();
	private Set<File> classPathJars = new HashSet<File>();
	/**
	 * Bytes of each directory-defined class, keyed by binary name; getRawClassData returns null
	 * for classes from jars and for unknown names.
	 */
	private Map<String, byte[]> rawClassData = new HashMap<String, byte[]>();
	
	
	public FileClassLoader(ClassLoader parent, File directory) {
		super(parent);
		this.directory = directory;
		
		// Jars are registered before any class is defined, so a directory class whose dependencies
		// live in a jar can resolve them during the eager load.
		addAllJarsToClassPath(directory);
		
		if(directory != null) {
			loadFully();
		}
	}
	
	public byte[] getRawClassData(String name) {
		return rawClassData.get(name);
	}
	
	private void addAllJarsToClassPath(File dir) {
		for (File file : FileUtils.listFiles(directory, FileFilterUtils.suffixFileFilter(".jar"), FileFilterUtils.trueFileFilter())) {
			addJarToClassPath(file);
		}
	}
	
	private void addJarToClassPath(File jarFile) {
		if(jarFile.exists()) classPathJars.add(jarFile);
	}
	
	/*
	 * Recursively loads all classes from file system.
	 */
	private void loadFully() {
		
		// Classes are loaded in alphabetical order of their file names.
		ArrayList<File> files = new ArrayList<File>(FileUtils.listFiles(directory, FileFilterUtils.suffixFileFilter(".class"), FileFilterUtils.trueFileFilter()));
		Collections.sort(files, NameFileComparator.NAME_COMPARATOR);
		
		// Passes repeat while at least one class was defined, so classes depending on later ones
		// in the directory get another chance.
		boolean progress = true;
		while (progress && !files.isEmpty()) {
			progress = false;
			for (Iterator<File> it = files.iterator(); it.hasNext();) {
				File classFile = it.next();
				// A failure returns null and leaves the file for the next pass. For example, if
				// A.class extends B.class, the first pass fails on A and defines B, and the second
				// pass then defines A.
				Class<?> clazz = loadClass(classFile);
				if(clazz != null) {
					classes.put(classFile, clazz);
					it.remove();
					progress = true;
				}
			}
		}
	}
	
	private Class<?> loadClass(File file){
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
			byte[] data = IOUtils.toByteArray(fin);
			fin.close();
			// With no name given, the class name is taken from the bytes, so the file and folder
			// names need not match the package.
			Class<?> clazz = defineClass(data);
			rawClassData.put(clazz.getName(), data);
			return clazz;
		} catch (Throwable e) {
			// Classes that cannot be defined are skipped.
			log.warn(file.getAbsolutePath(), e);
			return null;
		} finally {
			IOUtils.closeQuietly(fin);
		}
	}
	
	/**
	 * @return Map of all classes that are loaded by this loader.
	 */
	public Map<File, Class<?>> getLoadedClasses() {
		return Collections.unmodifiableMap(classes);
	}
	
	private Class<?> defineClass(byte[] buf) {
		return defineClass(null, buf, 0, buf.length);
	}
	
	private Class<?> searchClassInJars(String classname){
		
		Class<?> clazz = null;
		String entryName = classname.replace('.', '/') + ".class";
		
		// HashSet order is unspecified, so when several jars hold the same entry, the one that
		// wins is not predictable; an unreadable jar is logged and skipped.
		for (File file : classPathJars) {
			try {
				clazz = searchClassInJar(entryName, file);
				if(clazz == null) continue;
				else break;
			} catch (IOException e) {
				log.warn(file.getAbsolutePath(), e);
			}
		}
		
		return clazz;
	}
	
	private Class<?> searchClassInJar(String entryName, File jarFile) throws IOException {
		JarFile jar = openJar(jarFile);
		// Locking the cached JarFile stops concurrent lookups from reading the same jar at the
		// same time.
		synchronized (jar) {
			InputStream in = null;
			try {
				ZipEntry entry = jar.getEntry(entryName);
				if(entry == null) return null;
				in = jar.getInputStream(entry);
				return defineClass(IOUtils.toByteArray(in));
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
	}
	
	private JarFile openJar(File jarFile) throws IOException {
		
		JarFile jar = null;
		
		synchronized (openedJars) {
			jar = openedJars.get(jarFile);
			if(jar == null) {
				jar = new JarFile(jarFile);
				openedJars.put(jarFile, jar);
			}
		}
		
		return jar;
	}

	/* (non-Javadoc)
	 * @see java.lang.ClassLoader#findClass(java.lang.String)
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		try {
			// The base ClassLoader implementation throws ClassNotFoundException, so in practice
			// every lookup that reaches this method searches the jars.
			return super.findClass(name);
		} catch (ClassNotFoundException e) {
			Class<?> clazz = searchClassInJars(name);
			if(clazz == null) throw new ClassNotFoundException(name);
			return clazz;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.ClassLoader#findLibrary(java.lang.String)
	 */
	@Override
	protected String findLibrary(String libname) {
		String ret = super.findLibrary(libname);
		
		if(ret != null) return ret;
		
		// The name is used unchanged as a file name, with no platform prefix or suffix mapping:
		// "foo" looks for directory/foo, not libfoo.so.
		File file = new File(directory, libname);
		
		if(file.exists()) return file.getAbsolutePath();
		
		return null;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.ClassLoader#findResource(java.lang.String)
	 */
	@Override
	protected URL findResource(String name) {
		URL url = super.findResource(name);
		
		if(url != null) return url;
		
		File file = new File(directory, name);
		if(file.exists()) {
			try {
				return file.toURI().toURL();
			} catch (MalformedURLException e) {
				log.warn("", e);
				return null;
			}
		}
		
		for (File f : classPathJars) {
			try {
				// Unlike findResources, an IOException from one jar is logged and the search moves
				// on to the next jar.
				url = findResource(name, f);
			} catch (IOException e) {
				log.warn(f.getAbsolutePath(), e);
				continue;
			}
			if(url != null) break;
		}
		
		return url;
	}
	
	private URL findResource(String name, File jarFile) throws IOException {
		
		JarFile jar = openJar(jarFile);
		
		ZipEntry entry = jar.getEntry(name);
		if(entry == null) return null;
		
		try {
			URL url = new URI("jar:file:" + jarFile.getAbsolutePath() + "!/" + name).toURL();
			return url;
		} catch (MalformedURLException | URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.ClassLoader#findResources(java.lang.String)
	 */
	@Override
	protected Enumeration<URL> findResources(String name) throws IOException {
		
		Vector<URL> list = new Vector<URL>();
		
		Enumeration<URL> en = super.findResources(name);
		while (en.hasMoreElements()) {
			list.add(en.nextElement());
		}
		
		File file = new File(directory, name);
		if(file.exists()) {
			try {
				list.add(file.toURI().toURL());
			} catch (MalformedURLException e) {
				log.warn("", e);
				return null;
			}
		}
		
		// Here an IOException from any jar propagates to the caller. Results are ordered base
		// implementation first, then the directory, then the jars in set order.
		for (File f : classPathJars) {
			URL url = findResource(name, f);
			if(url != null) {
				list.add(url);
			}
		}
		
		return list.elements();
	}
	
	

}
