/*
 * Models an entry point reached over XML-RPC, with or without authentication, as chosen by the
 * Type enum. Each type carries a localization resource key.
 */
package de.galvimex.starface.module.core.model.entryPoint;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RpcEntryPoint extends EntryPoint {

    private static final long serialVersionUID = 1546322842429379809L;
    public enum Type {
        XMLRPC_noauth("jsp.module.core.entryPoint.lifecycle.xmlrpc.nonauth"),
        XMLRPC_auth("jsp.module.core.entryPoint.lifecycle.xmlrpc.auth");

        private final String resourceKey;

        private Type(String resourceKey) {
            this.resourceKey = resourceKey;
        }

        public String getResourceKey() {
            return resourceKey;
        }

        public String getName() {
            return name();
        }

        public static Type getDefault() {
            return XMLRPC_auth;
        }
    }

    /**
     * Starts at Type.getDefault(), which is XMLRPC_auth, so a new entry point is of the
     * authenticated kind unless setType changes it.
     */
    private Type type = Type.getDefault();

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
