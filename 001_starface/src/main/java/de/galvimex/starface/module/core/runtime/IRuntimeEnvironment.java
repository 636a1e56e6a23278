package de.galvimex.starface.module.core.runtime;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.events.StarfaceEventService;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.runtime.persistence.IPersister;

import java.io.Closeable;
import java.io.File;
import java.sql.Connection;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.logging.log4j.Logger;

/**
 * Interface für die von Modulen erwartete Laufzeitumgebung.
 * 
 * 
 */
public interface IRuntimeEnvironment {
	public StarfaceComponentProvider provider();

	public StarfaceEventService getEventService();

	public Logger getLog();

	/**
	 * Liefert eine Datenbankverbindung-Instanz zur Starface-DB zurück.
	 * 
	 * @return Datenbankverbindungsinstanz
	 */
	public Connection getDbConnection();

	/**
	 * Findet ein File zum gegebenen Dateinamen.
	 * 
	 * @param fileName
	 * @return File
	 */
	@Nullable
	public File findResourceFile(final String fileName);

	/**
	 * Liefert einen FileResource descriptor.
	 * 
	 * @param resourceId
	 * @return FileResource Instanz
	 */
	public FileResource getResourceDescriptor(final String resourceId);

	/**
	 * Liefert ein File-Object zum Speichern von Modul-relevanten Daten.
	 * 
	 * @return data Verzeichnis
	 */
	@Deprecated
	public File getDataDir();

	/**
	 * Liefert ein File-Object zum temporären Speichern modul-relevanter Daten zurück.
	 * 
	 * @return data Verzeichnis
	 */
	public File getModuleDataDir();

	/**
	 * liefert ein File-Object zum temporären speichern instanz bezogener Daten zurück.
	 * 
	 * @return data directory
	 */
	public File getInstanceDataDir();

	public Collection<FileResource> getAllFileResources();

	public IPersister getPersister();

	/**
	 * Liefert die Aufrufinformationen. Es gibt keinen Setter.
	 * 
	 * @return the invocation info
	 */
	public InvocationInfo getInvocationInfo();

	/**
	 * Keys and values are untyped Objects, so callers must cast what they read back.
	 */
	public Map<Object, Object> getAttributes();

	/**
	 * Context der ModuleInstance.
	 * 
	 * @return the instance context
	 */
	@Deprecated
	public Map<Object, Object> getInstanceContext();

	/**
	 * Context der Modul-Definition.
	 * 
	 * @return the module context
	 */
	@Deprecated
	public Map<Object, Object> getModuleContext();

	/**
	 * Selects the map by VariableScope, unlike the deprecated getInstanceContext and
	 * getModuleContext above.
	 */
	public Map<Object, Object> getScope(final VariableScope scope);

	/**
	 * delay is read in unit, so the same number means different waits for SECONDS and
	 * MILLISECONDS.
	 */
	public <V> ScheduledFuture<V> schedule(final Callable<V> callable, final long delay, TimeUnit unit);

	public <T> Future<T> submit(final Callable<T> task);

	public void closeFinally(final Closeable closeable);
}
