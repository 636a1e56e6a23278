package de.galvimex.starface.module.core.rmi.debug;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Implemented by the debugger and called back by the server. Every method, ping included, can fail
 * with RemoteException when the connection is lost.
 */
public interface IDebugClient extends Remote {
	/**
	 * Wird vom Server aufgerufen, wenn ein Thread auf einem Haltepunkt angehalten wird
	 * 
	 * @param thread
	 *            Der Thread, der angehalten wurde
	 * @throws RemoteException
	 *             Mögliche Verbindungsfehler
	 */
	public void suspended(SuspendedThread thread) throws RemoteException;

	/**
	 * Wird vom Server aufgerufen, wenn der Client sich nicht mehr beim Server registriert (z.B. Reboot, Fehler etc.)
	 * 
	 * @throws RemoteException
	 *             Mögliche Verbindungsfehler
	 */
	public void unregistered() throws RemoteException;
	
	public void ping() throws RemoteException;
}
