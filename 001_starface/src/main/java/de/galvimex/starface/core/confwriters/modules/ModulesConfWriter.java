package de.galvimex.starface.core.confwriters.modules;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes Asterisk's modules.conf: autoload plus an explicit "load" line for each needed module,
 * grouped by the section (the requester) that needs it.
 */
public final class ModulesConfWriter {

	private static final Logger log = LogManager.getLogger(ModulesConfWriter.class);

	public static final File MODULES_CONF = new File("/etc/asterisk/modules.conf");

	private static final ModulesConfWriter INSTANCE = new ModulesConfWriter();

	private final Map<String, Set<String>> neededModules = new LinkedHashMap<>();
	private boolean rewriteconfigNeeded;

	private ModulesConfWriter() {
	}

	public static ModulesConfWriter getInstance() {
		return INSTANCE;
	}

	public synchronized void clearNeededModule(String section) {
		Set<String> modules = neededModules.remove(section);
		if (modules != null && !modules.isEmpty()) {
			rewriteconfigNeeded = true;
		}
	}

	public synchronized void addNeededModule(String section, String module) {
		if (neededModules.computeIfAbsent(section, k -> new LinkedHashSet<>()).add(module)) {
			rewriteconfigNeeded = true;
		}
	}

	/**
	 * @return true if the needed modules changed since the last {@link #writeConfig()}
	 */
	public synchronized boolean getRewriteconfigNeeded() {
		return rewriteconfigNeeded;
	}

	/**
	 * Writes the file. A write failure is logged and the rewrite stays pending.
	 */
	public synchronized void writeConfig() {
		StringBuilder conf = new StringBuilder("[modules]\nautoload=yes\n");
		for (Map.Entry<String, Set<String>> section : neededModules.entrySet()) {
			conf.append("\n; ").append(section.getKey()).append('\n');
			for (String module : section.getValue()) {
				conf.append("load => ").append(module).append('\n');
			}
		}
		try {
			FileUtils.writeStringToFile(MODULES_CONF, conf.toString(), StandardCharsets.UTF_8);
			rewriteconfigNeeded = false;
		} catch (IOException e) {
			log.error("Cannot write " + MODULES_CONF.getAbsolutePath(), e);
		}
	}
}
