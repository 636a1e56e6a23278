// Stand-in for the PBX core: the RMI registry of the system, created on the port of the setting rmi.registry.port.
package de.starface.core.component.jmx;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.jconfig.Configuration;

import de.starface.core.component.StarfaceComponent;

/**
 * The registry is created on the first start request and kept until the component is shut down.
 */
public class JmxRmiComponent extends StarfaceComponent {

    private Registry rmiRegistry;

    /**
     * @return true if the registry runs, false if it could not be created
     */
    public synchronized boolean startRmiRegistry(Configuration configuration) {
        if (rmiRegistry == null) {
            int port = configuration.getIntProperty("rmi.registry.port", Registry.REGISTRY_PORT);
            try {
                rmiRegistry = LocateRegistry.createRegistry(port);
            } catch (RemoteException e) {
                log.error("RMI registry could not be created on port " + port, e);
                return false;
            }
        }
        return true;
    }

    public synchronized Registry getRmiRegistry() {
        return rmiRegistry;
    }

    @Override
    protected synchronized void shutdownComponent() throws NoSuchObjectException {
        if (rmiRegistry != null) {
            UnicastRemoteObject.unexportObject(rmiRegistry, true);
            rmiRegistry = null;
        }
    }
}
