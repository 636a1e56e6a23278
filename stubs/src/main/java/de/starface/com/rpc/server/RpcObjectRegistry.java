// Stand-in for the PBX core: the XML-RPC server's registry of methods, a map from method name to method.
package de.starface.com.rpc.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RpcObjectRegistry {

    public static final RpcObjectRegistry DEFAULT_REGISTRY = new RpcObjectRegistry();

    private final Map<String, DynamicRpcMethod> methods = new ConcurrentHashMap<>();

    /**
     * Replaces a method registered under the same name.
     */
    public void registerRpcMethod(DynamicRpcMethod method) {
        methods.put(method.getName(), method);
    }

    public void unregisterRpcMethod(String name) {
        methods.remove(name);
    }

    /**
     * @return the method the server calls for the name, or null
     */
    public DynamicRpcMethod getRpcMethod(String name) {
        return methods.get(name);
    }
}
