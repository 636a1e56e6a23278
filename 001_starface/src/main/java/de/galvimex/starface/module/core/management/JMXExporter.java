/*
 * Mirrors the runtime's loaded modules into the platform MBean server as a tree of object names: a
 * bean per module, per module function, per instance, and per entry point of each instance. export
 * first unregisters whatever this exporter registered before, then registers afresh, recording
 * each name so the next unexport can remove exactly those. A module whose export throws is logged
 * and skipped, and beans already registered for it stay in place.
 */
package de.galvimex.starface.module.core.management;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.entryPoint.EntryPoint;
import de.galvimex.starface.module.core.runtime.LoadedModule;
import de.galvimex.starface.module.core.runtime.LoadedModuleInstance;
import de.galvimex.starface.module.core.runtime.ModuleRuntime;

import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.Set;

import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;

public class JMXExporter {

	private ModuleRuntime registry;
	private Set<ObjectName> registeredNames = new HashSet<ObjectName>();
	private MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

	public JMXExporter(ModuleRuntime registry) {
		this.registry = registry;
	}

	private DynamicMBean createMBean(LoadedModule module) {
		return new ModuleMBean(registry, module);
	}

	private DynamicMBean createMBean(LoadedModule module, ModuleInstance instance) {
		return new ModuleInstanceMBean(registry, module, instance);
	}

	public synchronized void export() {
		unexport();
		for (LoadedModule mod : registry.getModules()) {
			try {
				DynamicMBean bean = createMBean(mod);
				// All names share the fixed domain and type=Modules. Extra keys nest function,
				// instance and entry-point beans under their module's name.
				ObjectName name = new ObjectName("STARFACE:type=Modules,name=" + quoteValue(mod.getObject().getName()));
				registerBean(name, bean);

				for (Function func : mod.getObject().getFunctions()) {
					bean = new FunctionMBean(registry, func);
					name = new ObjectName("STARFACE:type=Modules,name=" + quoteValue(mod.getObject().getName())
							+ ",functions=functions,functionName="
							+ quoteValue(func.getName()));
					registerBean(name, bean);
				}

				for (LoadedModuleInstance inst : registry.getInstances4Module(mod.getObject().getId())) {
					bean = createMBean(mod, inst.getObject());
					// An instance with a blank name is keyed by its ID; entry points below use the
					// same fallback.
					name = new ObjectName("STARFACE:type=Modules,name=" + quoteValue(mod.getObject().getName())
							+ ",instances=instances,instanceName="
							+ quoteValue(StringUtils.isBlank(inst.getObject().getName()) ? inst.getObject().getId() : inst
									.getObject().getName()));
					registerBean(name, bean);

					// Entry-point beans are created per instance, one for each entry point of the
					// module.
					for (EntryPoint ep : mod.getObject().getEntryPoints()) {
						bean = new EntryPointMBean(ep, inst.getObject(), registry);
						name = new ObjectName("STARFACE:type=Modules,name=" + quoteValue(mod.getObject().getName())
								+ ",instances=instances,instanceName="
								+ quoteValue(StringUtils.isBlank(inst.getObject().getName()) ? inst.getObject().getId() : inst
										.getObject().getName())
								+ ",entryPoints=EntryPoints,entryPointName="
								+ quoteValue(StringUtils.isBlank(ep.getName()) ? ep.getId() : ep.getName()));
						registerBean(name, bean);
					}
				}
			} catch (Exception e) {
				LogManager.getLogger(this.getClass()).error(
						"JMX export of module failed " + mod.toString() + "  Cause: " + e.getLocalizedMessage());
			}
		}
	}

	private static String quoteValue(Object value) {
		String s = String.valueOf(value);
		// Values containing a comma, equals sign, colon, double quote, asterisk or question mark
		// are quoted, because these would break or wildcard the ObjectName. For example, a,b
		// becomes "a,b", while plain names pass unchanged.
		return StringUtils.containsAny(s, ",=:\"*?") ? ObjectName.quote(s) : s;
	}

	private void registerBean(ObjectName name, DynamicMBean bean) throws InstanceNotFoundException,
			MBeanRegistrationException, InstanceAlreadyExistsException, NotCompliantMBeanException {
		// A bean already registered under the same name is replaced rather than raising
		// InstanceAlreadyExistsException.
		if (mbs.isRegistered(name)) {
			mbs.unregisterMBean(name);
		}
		mbs.registerMBean(bean, name);
		registeredNames.add(name);
	}

	public void unexport() {
		try {
			MBeanServer mserver = ManagementFactory.getPlatformMBeanServer();
			for (ObjectName name : registeredNames) {
				try {
					// Names already gone are skipped, and an MBeanException on one name is
					// ignored. Any other exception ends the loop and is rethrown as a
					// RuntimeException, leaving the set unchanged.
					if (mserver.isRegistered(name)) {
						mserver.unregisterMBean(name);
					}
				} catch (MBeanException e) {
					// ignored, continue with the remaining names
				}
			}
			registeredNames = new HashSet<ObjectName>();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
