// Stand-in for the PBX core: the client of the licence server's module service.
package de.starface.license.manager.ws.generated.module;

import java.net.URL;

import javax.xml.namespace.QName;

public class ModuleManagerWebService {

    public ModuleManagerWebService(URL wsdlLocation, QName serviceName) {
    }

    public ModuleManager getModuleManager() {
        return new ModuleManager();
    }
}
