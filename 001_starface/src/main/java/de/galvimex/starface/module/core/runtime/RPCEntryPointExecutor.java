/*
 * Publishes the RPC entry points of enabled module instances as dynamic methods in the default
 * RpcObjectRegistry. Each call is routed to ModuleRegistry.callEntryPoint. start registers all
 * installed instances once, until stop runs. stop removes every id recorded in registeredIds.
 * Around each call the handler sets up the call-routing context from the global routing and line
 * configuration, then clears it.
 */
package de.galvimex.starface.module.core.runtime;

import de.starface.callhandling.Callhandling;
import de.starface.callhandling.model.config.GlobalLineConfiguration;
import de.starface.ch.processing.model.data.config.GlobalRoutingConfiguration;
import de.starface.ch.routing.tracking.CallRoutingContextStore;
import de.starface.com.rpc.server.DynamicRpcMethod;
import de.starface.com.rpc.server.RpcObjectRegistry;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.integration.uci.ucp.connectors.AccountAuthToken;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.entryPoint.RpcEntryPoint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RPCEntryPointExecutor {

	private Logger log = LogManager.getLogger(RPCEntryPointExecutor.class);
	
	/**
	 * Bound to one instance id and entry point id, which are passed unchanged to callEntryPoint on
	 * every invocation.
	 */
	private class EntryPointInvocation implements DynamicRpcMethod.InvocationHandler {
		
		private final String instanceId;
		private final String entryPointId;

		private EntryPointInvocation(final String instance, final String entryPoint) {
			this.instanceId = instance;
			this.entryPointId = entryPoint;
		}

		
		@SuppressWarnings("unchecked")
		public Object invoke(DynamicRpcMethod method, Object[] params) throws Exception {
			Map<String, Object> output = new HashMap<>();
			if (params == null || params.length == 0) {
				Map<String, Object> input = new HashMap<>();
				Callhandling callhandling = StarfaceComponentProvider.getInstance().fetch(Callhandling.class);
				GlobalRoutingConfiguration globalRoutingConfiguration = callhandling.getConfigurationModelApi()
						.getGlobalRoutingConfiguration();
				GlobalLineConfiguration globalLineConfiguration = callhandling.getConfigurationModelApi()
						.getGlobalLineConfiguration();
				CallRoutingContextStore store = StarfaceComponentProvider.getInstance().fetch(CallRoutingContextStore.class);
				store.setupContext(globalRoutingConfiguration, globalLineConfiguration);
				try {
					output = registry.callEntryPoint(instanceId, entryPointId, input, true, null, null, null);
				} catch (Exception e) {
					log.error("callEntryPoint", e);
				}
				store.clearContext();

			} else {
				// A non-map first argument is rejected before any routing context is set up, so
				// there is nothing to clear.
				if (!(params[0] instanceof Map)) {
					throw new IllegalArgumentException("Only argument was supposed to be a map");
				}
				Map<String, Object> input = (Map<String, Object>) params[0];

				Callhandling callhandling = StarfaceComponentProvider.getInstance().fetch(Callhandling.class);
				GlobalRoutingConfiguration globalRoutingConfiguration = callhandling.getConfigurationModelApi()
						.getGlobalRoutingConfiguration();
				GlobalLineConfiguration globalLineConfiguration = callhandling.getConfigurationModelApi()
						.getGlobalLineConfiguration();
				CallRoutingContextStore store = StarfaceComponentProvider.getInstance().fetch(CallRoutingContextStore.class);
				store.setupContext(globalRoutingConfiguration, globalLineConfiguration);
				try {
					output = registry.callEntryPoint(instanceId, entryPointId, input, true, null, null, null);
				} catch (Exception e) {
					log.error("callEntryPoint", e);
				}
				store.clearContext();
			}

			return output;
		}
		
	}
	
	/**
	 * Stops start from registering twice. stop resets it so start can run again.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);
	private final ModuleRegistry registry;
	// The ids published by register, so stop unregisters them even after an instance was renamed.
	private final Set<String> registeredIds = ConcurrentHashMap.newKeySet();
	
	public RPCEntryPointExecutor(final ModuleRegistry registry) {
		this.registry = registry;
	}
	
	/**
	 * Disabled instances and instances whose module is unknown publish nothing. Only XMLRPC_noauth
	 * and XMLRPC_auth entry points are registered. The auth variant passes AccountAuthToken.class
	 * to DynamicRpcMethod. Other types are only logged. Each published id is recorded for stop.
	 */
	public void register(ModuleInstance instance) {
		if (!instance.getDisabled()) {
			de.galvimex.starface.module.core.model.Module mod = registry.getModule(instance.getModuleId());
			if (mod == null) {
				log.error("No module found for instance " + instance);
				return;
			}
			List<RpcEntryPoint> reps = mod.getRpcEntryPoints();
			for (RpcEntryPoint entryPoint : reps) {
				String id = computeRpcID(entryPoint, instance);
				log.debug("Registering rpc entrypoint " + id);

				if (entryPoint.getType() == RpcEntryPoint.Type.XMLRPC_noauth) {
					EntryPointInvocation inv = new EntryPointInvocation(instance.getId(), entryPoint.getId());
					RpcObjectRegistry.DEFAULT_REGISTRY.registerRpcMethod(new DynamicRpcMethod(id, inv));
					registeredIds.add(id);
				}
				else if (entryPoint.getType() == RpcEntryPoint.Type.XMLRPC_auth) {
					EntryPointInvocation inv = new EntryPointInvocation(instance.getId(), entryPoint.getId());
					RpcObjectRegistry.DEFAULT_REGISTRY.registerRpcMethod(new DynamicRpcMethod(id, inv, AccountAuthToken.class));
					registeredIds.add(id);
				}
				else {
					log.warn("Unknown RPC type "+entryPoint.getType());
				}
			}
			
		}
	}
	
	/**
	 * Ids are rebuilt from the instance's current name, whatever its disabled flag or entry point
	 * type. If the module is gone, nothing is removed, and the recorded ids stay for stop.
	 */
	public void unregister(ModuleInstance instance) {
		de.galvimex.starface.module.core.model.Module mod = registry.getModule(instance.getModuleId());
		if (mod == null) {
			return;
		}
		List<RpcEntryPoint> reps = mod.getRpcEntryPoints();
		for (RpcEntryPoint entryPoint : reps) {
			String id = computeRpcID(entryPoint, instance);
			log.debug("Unregistering rpc entrypoint " + id);
			RpcObjectRegistry.DEFAULT_REGISTRY.unregisterRpcMethod(id);
			registeredIds.remove(id);
		}
	}
	
	public void start() {
		// getAndSet lets only the first caller through until stop sets the flag back to false.
		if (started.getAndSet(true)) {
			return;
		}
		for (ModuleInstance inst : registry.getInstalledInstances()) {
			register(inst);
		}
	}
		
	/**
	 * Runs whether or not start ran before, unregistering every id that register published.
	 */
	public void stop() {
		for (String id : registeredIds) {
			log.debug("Unregistering rpc entrypoint " + id);
			RpcObjectRegistry.DEFAULT_REGISTRY.unregisterRpcMethod(id);
		}
		// Cleared after the loop, so the next start begins with an empty record.
		registeredIds.clear();
		started.set(false);
	}
	
	/**
	 * For example, instance name "Billing" and entry point name "status" give "Billing.status".
	 */
	private String computeRpcID(final RpcEntryPoint entryPoint, final ModuleInstance instance) {
		return instance.getName() + "." + entryPoint.getName();
	}
	
	
}
