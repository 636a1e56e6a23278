package de.galvimex.starface.module.core.rmi.debug;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

/**
 * Stellt alle nötigen Debug-Features bereit, um starface-Module remote debuggen zu können.
 * 
 */
public interface IDebugServer extends Remote {
	/**
	 * Registriert einen Debug-Client (Aufrufer), wahrscheinlich für das spezifizierte Modul oder für eine dessen
	 * Instanzen (nicht berücksichtigt wird die Version].<br/>
	 * Der Parameter moduleInstanceId ist optional, muss also nicht gesetzt sein. Das Debugging wird dann jedoch nur für
	 * diese eine Instanz ausgeführt. Wenn moduleInstanceId nicht gesetzt ist, wird das Modul für alle Instanzen des Typs
	 * moduleID zurückgeliefert. Für Details vergleiche ExecutableObject.clone.
	 * 
	 * @param client
	 *            Instanz des Debug-Clients, über welchen der Server mit dem Client kommunizieren kann
	 * @param moduleID
	 *            ID des Moduls, das debuggt werden soll
	 * @param moduleInstanceId
	 *            die optionale ID der Modulinstanz, die debuggt werden soll
	 * @return Liefert einen DebugClientToken zurück, der für die anderen Methoden in diesem Interface benötigt wird
	 * @throws RemoteException
	 *             Verbindungsprobleme
	 */
	public long registerClient(IDebugClient client, String moduleID, String moduleInstanceId) throws RemoteException;

	/**
	 * Löscht einen Debug-Client. Das ist z.B. notwendig, wenn das Debugging beendet wurde. <br>
	 * <br>
	 * 
	 * Das Ausführen einer der anderen Methoden, nachdem der Client gelöscht wurde, führt wahrscheinlich zu
	 * nicht-deterministischem Verhalten.<br>
	 * Alle Threads, die noch debuggt wurden, werden wieder frei gegeben.
	 * 
	 * @param clientToken
	 *            Der bei der Registrierung generierte Token
	 * @throws RemoteException
	 *             Verbindungsprobleme
	 */
	public void unregisterClient(long clientToken) throws RemoteException;

	/**
	 * Erzeugt einen Haltepunkt für einen Debug-Client.
	 * 
	 * @param clientToken
	 *            Der bei der Registrierung generierte Token
	 * @param moduleID
	 *            ID des Moduls, für das der Haltepunkt erzeugt werden soll
	 * @param executableID
	 *            ID der zu debuggenden Funktion
	 * @return Liefert eine Breakpoint-ID zurück.
	 * @throws RemoteException
	 *             Verbindungsprobleme
	 */
	public Serializable enableBreakPoint(long clientToken, String moduleID, String executableID) throws RemoteException;

	/**
	 * Entfernt einen Haltepunkt für einen Debug-Client.
	 * 
	 * @param clientToken
	 *            Der bei der Registrierung generierte Token
	 * @param breakpointId
	 *            Die ID des Haltepunkts, der entfernt werden soll
	 * @throws RemoteException
	 *             Verbindungsprobleme
	 */
	public void disableBreakPoint(long clientToken, Serializable breakpointId) throws RemoteException;

	/**
	 * Fährt die Ausführung des angehaltenen Threads wieder fort
	 * 
	 * @param clientToken
	 *            Der bei der Registrierung generierte Token
	 * @param threadId
	 *            Die ID des angehaltenen Threads
	 * @throws RemoteException
	 *             Verbindungsprobleme
	 */
	public void resumeExecution(long clientToken, long threadId) throws RemoteException;

	/**
	 * Führt die in einem Thread nächste Funktion aus und hält dann sofort wieder an.
	 * 
	 * @param clientToken
	 *            Der bei der Registrierung generierte Token
	 * @param threadId
	 *            Die ID des angehaltenen Threads
	 * @throws RemoteException
	 *             Verbindungsprobleme
	 */
	public void step(long clientToken, long threadId) throws RemoteException;

	/**
	 * Führt die in einem Thread nächsten Funktion, so es keine Subfunktionen gibt (z.B. bei GoTo), oder
	 * <b>resume_execution</b> aus und hält dann sofort wieder an.
	 * 
	 * @param clientToken
	 *            Der bei der Registrierung generierte Token
	 * @param threadId
	 *            Die ID des angehaltenen Threads
	 * @throws RemoteException
	 *             Verbindungsprobleme
	 */
	public void stepIn(long clientToken, long threadId) throws RemoteException;

	/**
	 * Führt die in einem Thread nächsten Funktion in der aktuellen Ebene und dann <b>resume_execution</b> aus und hält
	 * dann sofort wieder an.
	 * 
	 * @param clientToken
	 *            Der bei der Registrierung generierte Token
	 * @param threadId
	 *            Die ID des angehaltenen Threads
	 * @throws RemoteException
	 *             Verbindungsprobleme
	 */
	public void stepOut(long clientToken, long threadId) throws RemoteException;

	/**
	 * Führt die Ausführung zu einem bestimmten Executable.
	 * 
	 * @param clientToken
	 *            Der bei der Registrierung generierte Token
	 * @param threadId
	 *            Die ID des angehaltenen Threads
	 * @param executableId
	 *            Die ID des gewünschten Executables executableId
	 * @throws RemoteException
	 *             Verbindungsprobleme
	 */
	public void goTo(long clientToken, long threadId, String executableId) throws RemoteException;

	/**
	 * Liefert den Wert einer Variable.
	 * 
	 * @param clientToken
	 *            Der bei der Registrierung generierte Token
	 * @param variableId
	 *            Die ID der gewünschten Variable
	 * @return Wert der gewünschten Variable
	 * @throws RemoteException
	 *             Verbindungsprobleme
	 */
	public Object getVariableValue(long clientToken, String variableId) throws RemoteException;

	/**
	 * Liefert die Liste aller angehaltenen Threads.
	 * 
	 * @param clientToken
	 *            Der bei der Registrierung generierte Token
	 * @return Liste aller angehaltenen Threads
	 * @throws RemoteException
	 *             Verbindungsprobleme
	 */
	public Collection<SuspendedThread> getSuspendedThreads(long clientToken) throws RemoteException;
}
