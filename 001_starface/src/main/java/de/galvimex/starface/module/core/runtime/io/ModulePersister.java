/*
 * Builds in-memory module models for modules compiled into the server and for module directories
 * on disk, and writes a module's descriptor back as XML. Built-in modules come from scanning class
 * directories next to this class. Classes implementing IModuleDefinition define modules, and
 * IJavaExecutable classes in the same directory become their functions. That result is cached in a
 * static field shared by all instances. Disk modules start from module-descriptor.xml, and their
 * declared functions are then replaced by descriptors derived from verified classes loaded out of
 * the module directory.
 */
package de.galvimex.starface.module.core.runtime.io;

import de.galvimex.commons.io.TransactionalFileOutputStream;
import de.galvimex.starface.module.core.model.DeprecationInfo;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.JaxbPersister;
import de.galvimex.starface.module.core.runtime.FunctionClassAnalyzer;
import de.galvimex.starface.module.core.runtime.IJavaExecutable;
import de.galvimex.starface.module.core.runtime.IModuleDefinition;
import de.galvimex.starface.module.core.runtime.InvalidModuleException;
import de.galvimex.starface.module.core.runtime.LoadedFunction;
import de.galvimex.starface.module.core.runtime.LoadedModule;
import de.galvimex.starface.module.core.runtime.annotations.DeprecatedFunction;

import jakarta.xml.bind.JAXBException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModulePersister {

  private static final Logger log             = LogManager.getLogger(ModulePersister.class);

  /**
   * Set by loadBuildInModules and not cleared here; volatile, so a thread that reads the non-null
   * reference also sees the fully built list.
   */
  private volatile static List<LoadedModule>  loadedModuleCache;

  /**
   * Makes three passes over the same scanned classes: build modules, then attach executable
   * classes to the module defined in the same directory, then resolve deprecation annotations. The
   * order is required because functions need their module and replacements need every function
   * already loaded. A failure in one class is logged and only that class is skipped.
   */
  public List<LoadedModule> loadBuildInModules() {
    // After a complete run, later calls return the cached list without scanning again.
    if (loadedModuleCache != null) {
      return loadedModuleCache;
    }
    Map<File, Class<?>> classes = findInternalModulClasses();
    Map<File, LoadedModule> loadedModules = new HashMap<File, LoadedModule>();
    for (Entry<File, Class<?>> entry : classes.entrySet()) {
      try {
        if (IModuleDefinition.class.isAssignableFrom(entry.getValue())) {
          Class<? extends IModuleDefinition> defClazz = entry.getValue().asSubclass(IModuleDefinition.class);
          IModuleDefinition def = defClazz.getDeclaredConstructor().newInstance();
          de.galvimex.starface.module.core.model.Module module = new de.galvimex.starface.module.core.model.Module();
          module.setId(def.getId());
          module.setName(def.getName());
          module.setDescription(def.getDescription());
          // Built-in modules are flagged internal and not editable, unlike modules loaded from
          // disk.
          module.setEditable(false);
          module.setInternal(true);
          // The module directory is the parent of the definition class file, so the map keeps at
          // most one module per directory; a second definition class there replaces the first
          // entry.
          LoadedModule lm = new LoadedModule(module, entry.getKey().getParentFile());
          loadedModules.put(lm.getDir(), lm);
        }
      }
      catch (Exception e) {
        log.warn(() -> "Error Loading internal modules " + entry.getValue().getName(), e);
      }
    }

    Map<Class<?>, Function> loadedFunctions = new HashMap<Class<?>, Function>();
    for (Entry<File, Class<?>> entry : classes.entrySet()) {
      Class<?> clazz = entry.getValue();
      if (!IJavaExecutable.class.isAssignableFrom(clazz)) {
        continue;
      }
      LoadedModule lm = loadedModules.get(entry.getKey().getParentFile());
      // Executable classes in a directory without a definition class are ignored.
      if (lm == null) {
        continue;
      }
      try {
        Function desc = FunctionClassAnalyzer.createFunctionDescriptor((Class) clazz.asSubclass(IJavaExecutable.class));
        if (desc == null) {
          continue;
        }
        desc.setImplementationFile(entry.getKey().getName());
        lm.getObject().addChild(desc);
        LoadedFunction lf = new LoadedFunction(desc, entry.getKey().getParentFile(), lm);
        lf.setImplementationClass((Class) clazz.asSubclass(IJavaExecutable.class));
        lm.getLoadedFunctions().put(desc.getId(), lf);
        // Keyed by class so the replacement class named in a DeprecatedFunction annotation can be
        // looked up directly.
        loadedFunctions.put(clazz, desc);
      }
      catch (Exception e) {
        log.warn(() -> "Error Loading internal function " + clazz.getName(), e);
      }
    }
    for (Entry<Class<?>, Function> entry : loadedFunctions.entrySet()) {
      DeprecatedFunction an = entry.getKey().getAnnotation(DeprecatedFunction.class);
      if (an == null) {
        continue;
      }
      DeprecationInfo info = new DeprecationInfo();
      info.setReason(an.reason());
      info.setSince(an.since());
      // The replacement is linked only when it is itself a loaded built-in function; otherwise the
      // info keeps reason and since but no replacement reference.
      Function replacement = loadedFunctions.get(an.replacement());
      if (replacement != null) {
        info.setReplacement(replacement.createReference());
      }
      entry.getValue().setDeprecationInfo(info);
    }
    // Copying into an unmodifiable list keeps callers from changing the shared cache.
    loadedModuleCache = Collections.unmodifiableList(new ArrayList<>(loadedModules.values()));
    return loadedModuleCache;
  }

  /**
   * Locates this class's own .class file and scans the experimentalFunctions and functions
   * directories under the grandparent of its directory, the runtime package directory. The
   * resource URL is treated as a file path, so this relies on the classes sitting in a plain
   * directory.
   */
  private static Map<File, Class<?>> findInternalModulClasses() {
    URL url = ModulePersister.class.getResource(ModulePersister.class.getSimpleName() + ".class");
    File urlFile = new File(url.getFile());

    // The fully qualified name turned into a relative path with the platform separator, for
    // example de/galvimex/.../io/ModulePersister.class.
    String relPath = StringUtils.removeEnd(ModulePersister.class.getName(), ".class")
                                .replace('.', File.separatorChar)
                   + ".class";
    // Strips the package path to get the classpath root. For example,
    // ".../classes/de/galvimex/.../io/ModulePersister.class" becomes ".../classes/".
    String basePath = StringUtils.removeEnd(urlFile.getAbsolutePath(), relPath);

    // Experimental Functions
    File experimentalDir = new File(urlFile.getParentFile().getParentFile(), "experimentalFunctions");

    Map<File, Class<?>> experimentalFunctions = findClasses(new File(basePath), experimentalDir);

    // Normal functions
    File dir = new File(urlFile.getParentFile().getParentFile(), "functions");

    Map<File, Class<?>> functions = findClasses(new File(basePath), dir);

    // Collectors.toMap throws IllegalStateException on duplicate keys; the keys are class files
    // from two sibling directories, so they do not collide.
    return Stream.concat(experimentalFunctions.entrySet().stream(), functions.entrySet().stream())
                 .collect(Collectors.toMap(Entry::getKey, Entry::getValue));
  }

  /**
   * Maps each top-level .class file found recursively below dirToSearch to the class loaded by
   * name with Class.forName, which also initializes it. Names containing $ are skipped, so nested
   * and anonymous classes are left out. Only ClassNotFoundException is caught per file; other
   * loading errors propagate.
   */
  private static Map<File, Class<?>> findClasses(File baseDir, File dirToSearch) {
    HashMap<File, Class<?>> ret = new HashMap<File, Class<?>>();
    String basePath = baseDir.getAbsolutePath() + File.separator;
    Iterator<File> iter = FileUtils.iterateFiles(dirToSearch, new String[] { "class" }, true);
    while (iter.hasNext()) {
      File file = iter.next();
      if (file.getName().contains("$")) {
        continue;
      }
      // Example: basePath /srv/classes/ and file /srv/classes/de/x/Foo.class give de.x.Foo; the
      // trailing separator in basePath keeps a leading dot off the name.
      String className = StringUtils.removeEnd(file.getAbsolutePath(), ".class");
      className = StringUtils.removeStart(className, basePath).replace(File.separatorChar, '.');
      try {
        Class<?> clazz = Class.forName(className);
        ret.put(file, clazz);
      }
      catch (ClassNotFoundException e) {
        log.error("No expected class definition found for file {}", file.getAbsolutePath(), e);
      }
    }
    return ret;
  }

  /**
   * Every entry in rootDir, including a plain file, is tried as a module. An entry that fails,
   * such as one without a readable descriptor, is logged and skipped so the rest still load.
   */
  public List<LoadedModule> loadModules(final File rootDir) {
    ArrayList<LoadedModule> ret = new ArrayList<LoadedModule>();
    if (!rootDir.exists() || !rootDir.isDirectory()) {
      return ret;
    }

    for (File file : rootDir.listFiles()) {
      try {
        LoadedModule lm = loadModule(file);
        if (lm != null) {
          ret.add(lm);
        }
      }
      catch (Exception e) {
        log.warn("Module loading failed. Directory: {}", file.getAbsolutePath(), e);
      }
    }
    return ret;
  }

  /**
   * Declared functions are overridden by verified classes in dir. A class whose descriptor id
   * matches replaces that function, and a class failing verification removes its id entirely.
   * Declared functions naming an implementation file but left without a verified class are
   * dropped; those without an implementation file stay. Bad XML, an empty descriptor or a newer
   * spec give InvalidModuleException; a missing descriptor gives IOException.
   */
  public LoadedModule loadModule(final File dir) throws InvalidModuleException, IOException {
    de.galvimex.starface.module.core.model.Module descriptor;
    try {
      descriptor = loadDescriptor(dir);
    }
    catch (JAXBException e2) {
      throw new InvalidModuleException(e2.getMessage(), e2);
    }
    if (descriptor == null) {
      throw new InvalidModuleException("empty module descriptor");
    }
    // Spec versions up to 5 are accepted; 5 loads, 6 is rejected.
    if (descriptor.getSpecVersion() > 5) {
      throw new InvalidModuleException("Incompatible module spec version " + descriptor.getSpecVersion());
    }
    LoadedModule lm = new LoadedModule(descriptor, dir);
    for (Function func : descriptor.getFunctions()) {
      LoadedFunction lf = new LoadedFunction(func, dir, lm);
      lm.getLoadedFunctions().put(func.getId(), lf);
    }

    // Ids of functions backed by a verified class, consulted by the pruning pass below.
    List<Object> implementedIds = new ArrayList<Object>();
    FileClassLoader loader = new FileClassLoader(getClass().getClassLoader(), dir);
    for (Entry<File, Class<?>> entry : loader.getLoadedClasses().entrySet()) {
      Class<?> clazz = entry.getValue();
      if (!IJavaExecutable.class.isAssignableFrom(clazz)) {
        continue;
      }
      try {
        Function desc = FunctionClassAnalyzer.createFunctionDescriptor((Class) clazz.asSubclass(IJavaExecutable.class));
        if (desc == null) {
          continue;
        }
        try {
          // Verification works on the raw bytes the loader read; a failure removes this id from
          // both the model and the loaded map, including an entry declared in the XML.
          FunctionClassAnalyzer.checkClass(clazz.getName(), loader.getRawClassData(clazz.getName()), loader);
        }
        catch (Throwable e1) {
          log.warn("Class verification failed: {} in Module {}", clazz.getName(), descriptor.getName(), e1);
          lm.getObject().removeFunction(desc.getId());
          lm.getLoadedFunctions().remove(desc.getId());
          continue;
        }
        desc.setImplementationFile(entry.getKey().getName());
        // Removing first keeps the model from holding both the declared and the class-derived
        // descriptor for this id.
        lm.getObject().removeFunction(desc.getId());
        lm.getObject().addChild(desc);
        LoadedFunction lf = new LoadedFunction(desc, entry.getKey().getParentFile(), lm);
        lf.setImplementationClass((Class) clazz.asSubclass(IJavaExecutable.class));
        lm.getLoadedFunctions().put(desc.getId(), lf);
        implementedIds.add(desc.getId());
        log.debug("Native module function constructed: {}", desc);
      }
      catch (Throwable e) {
        // Catching Throwable means linkage errors from a broken class drop only that class, not
        // the whole module.
        log.warn(() -> "Error Loading custom function " + clazz.getName(), e);
      }
    }
    ((de.galvimex.starface.module.core.model.Module) lm.getObject()).getFunctions()
        .removeIf(func -> {
          // Example: a function declared with implementation file Foo.class whose class failed to
          // load or verify has no id in implementedIds and is removed from the model and the
          // loaded map.
          if (func.getImplementationFile() != null && !implementedIds.contains(func.getId())) {
            lm.getLoadedFunctions().remove(func.getId());
            return true;
          }
          return false;
        });
    lm.syncResources();
    lm.getObject().afterLoad();
    return lm;
  }

  /**
   * Laedt die Deskriptor-XML-Datei des Moduls
   *
   * @param dir
   * @return
   * @throws JAXBException
   * @throws IOException
   */
  private de.galvimex.starface.module.core.model.Module loadDescriptor(final File dir)
      throws JAXBException,
        IOException {
    File file = new File(dir, "module-descriptor.xml");
    if (!file.isFile() || !file.canRead()) {
      throw new IOException("cannot read file: " + file.getAbsolutePath());
    }
    InputStream fin = null;
    try {
      fin = new BufferedInputStream(new FileInputStream(file));
      // The cast expects a Module root; any other root type fails with ClassCastException, which
      // loadModule does not convert.
      return (de.galvimex.starface.module.core.model.Module) JaxbPersister.unmarshalObject(fin);
    }
    finally {
      // closeQuietly accepts null, covering a failure in the FileInputStream constructor.
      IOUtils.closeQuietly(fin);
    }
  }

  /**
   * Speichert das uebergebene Modul
   *
   * @param module
   * @param dir
   * @throws IOException
   */
  public void persist(final de.galvimex.starface.module.core.model.Module module, final File dir) throws IOException {
    // beforeSave runs before anything is written, even if writing then fails.
    module.beforeSave();
    File moduleXmlFile = new File(dir, "module-descriptor.xml");
    try {
      dir.mkdirs();
      // If marshalling or closing fails, abort() is called before rethrowing; the outer catch
      // turns every failure, including creating the stream, into an IOException with the original
      // as cause.
      TransactionalFileOutputStream fout = new TransactionalFileOutputStream(moduleXmlFile);
      try {
        JaxbPersister.marshallObject(module, fout);
        fout.close();
      }
      catch (Exception e) {
        fout.abort();
        throw e;
      }
    }
    catch (Exception e) {
      throw new IOException("Could not write module: " + e.getLocalizedMessage(), e);
    }
  }

}
