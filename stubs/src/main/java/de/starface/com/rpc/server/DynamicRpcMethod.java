// Stand-in for the PBX core: an XML-RPC method registered at run time, with the handler that serves its calls.
package de.starface.com.rpc.server;

/**
 * authTokenClass is the class of the authentication token the caller must present, or null for
 * a method without authentication.
 */
public class DynamicRpcMethod {

    public interface InvocationHandler {

        Object invoke(DynamicRpcMethod method, Object[] params) throws Exception;
    }

    private final String name;
    private final InvocationHandler invocationHandler;
    private final Class<?> authTokenClass;

    public DynamicRpcMethod(String name, InvocationHandler invocationHandler) {
        this(name, invocationHandler, null);
    }

    public DynamicRpcMethod(String name, InvocationHandler invocationHandler, Class<?> authTokenClass) {
        this.name = name;
        this.invocationHandler = invocationHandler;
        this.authTokenClass = authTokenClass;
    }

    public String getName() {
        return name;
    }

    /**
     * Serves a call of the method.
     */
    public Object invoke(Object[] params) throws Exception {
        return invocationHandler.invoke(this, params);
    }
}
