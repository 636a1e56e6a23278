package de.galvimex.starface;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstanceProject;
import de.starface.com.rpc.server.DynamicRpcMethod;
import de.starface.com.rpc.server.RpcObjectRegistry;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Does the host's part of the PBX in a plain JVM: starts the module system as the PBX does,
 * imports a module file (.sfm), creates and enables an instance of the module, calls one of its RPC
 * entry points as the XML-RPC server does, with the parameters of the command line, and prints the
 * outputs. The instance is removed again at the end; the module stays installed.
 * <p>
 * Usage: {@code HostExample <module file> <entry point> [name=value ...]}
 */
public final class HostExample {

	private HostExample() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: HostExample <module file> <entry point> [name=value ...]");
			System.exit(2);
		}
		Map<String, Object> params = new LinkedHashMap<>();
		for (int i = 2; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			params.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		int status = 0;
		ModuleRegistry registry = ModuleSystemStart.start();
		try {
			File file = new File(args[0]);
			String moduleId = registry.loadModule(file).getId();
			registry.importModule(file.getAbsolutePath(), true);
			ModuleInstanceProject instance = registry.createModuleInstance(moduleId);
			registry.activateModuleInstance(instance, true);
			try {
				DynamicRpcMethod method = RpcObjectRegistry.DEFAULT_REGISTRY.getRpcMethod(instance.getObject().getName() + "." + args[1]);
				if (method == null) {
					System.err.println("The module has no RPC entry point " + args[1]);
					status = 1;
				} else {
					Map<?, ?> outputs = (Map<?, ?>) method.invoke(new Object[] { params });
					outputs.forEach((name, value) -> System.out.println(name + " = " + value));
				}
			} finally {
				registry.removeModuleInstance(instance.getObject());
			}
		} finally {
			ModuleSystemStart.stop();
		}
		// threads of the host stand-ins may still run
		System.exit(status);
	}
}
