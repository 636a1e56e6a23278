/*
 * Presents one module instance as a dynamic MBean with read-only attributes from its bean
 * properties and two operations, delete and export. Each operation is forwarded to the runtime by
 * instance ID. The MBean info is built once in the constructor, and the LoadedModule argument is
 * not kept.
 */
package de.galvimex.starface.module.core.management;

import de.galvimex.starface.module.core.model.ModuleException;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.runtime.LoadedModule;
import de.galvimex.starface.module.core.runtime.ModuleRuntime;

import java.io.File;

import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanOperationInfo;

import org.apache.commons.lang3.StringUtils;

public class ModuleInstanceMBean extends AbstractMBean<ModuleInstance> {
	private static final String OP_DELETE = "delete";
	private static final String OP_EXPORT = "export";
	private ModuleRuntime registry;
	/**
	 * The same object as the wrapped bean passed to super, kept here for the ID the operations
	 * use.
	 */
	private ModuleInstance moduleInstance;
	private ModelMBeanInfoSupport info;

	public ModuleInstanceMBean(ModuleRuntime registry, LoadedModule module, ModuleInstance moduleInstance) {
		super(moduleInstance);
		this.registry = registry;
		this.moduleInstance = moduleInstance;

		info = new ModelMBeanInfoSupport(
				this.getClass().getSimpleName(),
				"",
				this.createAttributesInfo(),
				null,
				createOperations(),
				null);
	}

	private ModelMBeanOperationInfo[] createOperations() {
		ModelMBeanOperationInfo[] ret = new ModelMBeanOperationInfo[2];
		ret[0] = new ModelMBeanOperationInfo(OP_DELETE, "deletes this instance", null, "void", ModelMBeanOperationInfo.ACTION);
		ret[1] = new ModelMBeanOperationInfo(OP_EXPORT, "exports instance", new MBeanParameterInfo[] { new MBeanParameterInfo(
				"targetFile", String.class.getName(), "Target file fro export") }, "void", ModelMBeanOperationInfo.ACTION);
		return ret;
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		return info;
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		// Action names are matched exactly and case-sensitively. Unknown names do nothing and
		// return null, as do both known operations when they succeed.
		if (StringUtils.equals(actionName, OP_DELETE)) {
			try {
				registry.removeModuleInstance(moduleInstance.getId());
			} catch (ModuleException e) {
				// Only the ModuleException's message is passed on; the exception itself is not
				// attached as the cause.
				throw new MBeanException(null, e.getMessage());
			}
		}
		if (StringUtils.equals(actionName, OP_EXPORT)) {
			// The single argument is read as a String path. A relative path resolves against the
			// JVM's working directory, as java.io.File does.
			File file = new File((String) params[0]);
			try {
				registry.exportModuleInstance(moduleInstance.getId(), file);
			} catch (Exception e) {
				throw new MBeanException(e, e.getMessage());
			}
		}
		return null;
	}

}
