package de.galvimex.starface.phonesetup;

import de.starface.core.component.StarfaceComponent;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;
import de.galvimex.starface.phonesetup.dom.PhoneConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the phone type definitions (*.xml) from the folder in the setting "phonesetup.dir"
 * (default /var/starface/phonesetup) on first use and keeps them by their phonedefaultsip id. A
 * file that cannot be read is logged and skipped.
 */
public class PhoneConfigLoader extends StarfaceComponent {

	public static final String DEFAULT_DIR = "/var/starface/phonesetup";

	@ComponentField
	ConfigComponent configComponent;

	private Map<Integer, PhoneConfig> configs;

	/**
	 * Null when no definition has this id.
	 */
	public synchronized PhoneConfig getPhoneConfig(int phoneDefaultId) {
		if (configs == null) {
			configs = load(new File(configComponent.getSetupValueForKey("phonesetup.dir", DEFAULT_DIR)));
		}
		return configs.get(phoneDefaultId);
	}

	private Map<Integer, PhoneConfig> load(File dir) {
		Map<Integer, PhoneConfig> ret = new HashMap<>();
		File[] files = dir.listFiles((d, name) -> name.endsWith(".xml"));
		if (files == null) {
			log.warn("No phone definitions: {} is no readable folder", dir);
			return ret;
		}
		for (File file : files) {
			try {
				PhoneConfig config = new PhoneConfig(file);
				ret.put(config.getDbID(), config);
			} catch (Exception e) {
				log.error("Could not read phone definition {}", file, e);
			}
		}
		return ret;
	}
}
