/*
 * Exposes a loaded module's definition as a dynamic MBean with read-only bean-property attributes
 * and advertised export and copy operations. For the export action, invoke writes the loaded
 * module to a package file through ModuleImporterExporter.
 */
package de.galvimex.starface.module.core.management;

import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.runtime.LoadedModule;
import de.galvimex.starface.module.core.runtime.ModuleRuntime;
import de.galvimex.starface.module.core.runtime.io.ModuleImporterExporter;

import java.io.File;
import java.io.IOException;

import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanOperationInfo;

import org.apache.commons.lang3.StringUtils;

public class ModuleMBean extends AbstractMBean<Module> {

	private ModelMBeanInfoSupport info;
	/**
	 * The attributes reflect the Module definition, while export needs the whole LoadedModule, so
	 * both are kept.
	 */
	private LoadedModule module;

	public ModuleMBean(ModuleRuntime runtime, LoadedModule module) {
		// module must be non-null, since getObject is called on it before anything else.
		super(module.getObject());
		this.module = module;

		this.info = new ModelMBeanInfoSupport(
				this.getClass().getSimpleName(),
				"",
				createAttributesInfo(),
				null,
				createOperationInfos(),
				null);
	}

	private ModelMBeanOperationInfo[] createOperationInfos() {
		ModelMBeanOperationInfo[] ret = new ModelMBeanOperationInfo[2];
		MBeanParameterInfo[] params = new MBeanParameterInfo[1];
		params[0] = new MBeanParameterInfo("targetFile", String.class.getName(), "");
		ret[0] = new ModelMBeanOperationInfo(
				"export",
				"Exports module to a package file",
				params,
				"void",
				ModelMBeanOperationInfo.ACTION);
		ret[1] = new ModelMBeanOperationInfo(
				"copy",
				"Clones the module",
				null,
				"void",
				ModelMBeanOperationInfo.ACTION);
		return ret;
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		return info;
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		if (actionName.equals("export")) {
			// A missing or blank target path makes export return null without writing anything.
			// For example, params {"  "} counts as blank.
			if (params.length < 1 || StringUtils.isBlank((String) params[0])) {
				return null;
			}
			try {
				ModuleImporterExporter.exportPacket(module, new File((String) params[0]));
			} catch (IOException e) {
				// I/O failures are printed to standard error and rethrown wrapped, with the
				// IOException as the cause.
				e.printStackTrace();
				throw new MBeanException(e);
			}
		}
		return null;
	}
}
