package de.galvimex.starface.module.core.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Every result crosses RMI as raw serialized bytes rather than as model objects. The two plural
 * getters return one byte array per entry, so the outer array length is the number of modules or
 * instances.
 */
public interface IModuleRegistryRemote extends Remote {
	/**
	 * Liefert alle installierten Modulinstanzen zurück.
	 * 
	 * @return <code>byte</code> Array mit allen installierten Modulinstanzen.
	 * @throws RemoteException
	 *             Das kann bei Verbindungsfehlern in RMI auftreten.
	 */
	public byte[][] getInstalledInstances() throws RemoteException;

	/**
	 * Liefert die Modulinstanz mit der gegebenen ID zurück.
	 * 
	 * @param moduleInstanceId
	 *            ID der Modulinstanz
	 * @return <code>byte</code> Array mit der serialisierten Modulintanz.
	 * @throws RemoteException
	 *             Das kann bei Verbindungsfehlern in RMI auftreten.
	 */
	public byte[] getInstance(String moduleInstanceId) throws RemoteException;

	/**
	 * Liefert alle Module zurück.
	 * 
	 * @return <code>byte</code> Array mit allen Modulen.
	 * @throws RemoteException
	 *             Das kann bei Verbindungsfehlern in RMI auftreten.
	 */
	public byte[][] getModules() throws RemoteException;

	/**
	 * Liefert das Module mit der gegebenen ID zurück.
	 * 
	 * @param moduleId
	 *            ID des Moduls
	 * @return <code>byte</code> Array mit dem serialisierten Modul.
	 * @throws RemoteException
	 *             Das kann bei Verbindungsfehlern in RMI auftreten.
	 */
	public byte[] getModule(String moduleId) throws RemoteException;
}
