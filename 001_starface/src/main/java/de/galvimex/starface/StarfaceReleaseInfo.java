package de.galvimex.starface;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;

/**
 * The release of this installation.
 */
public final class StarfaceReleaseInfo {

	/**
	 * Settings key of the release version, "major.minor.micro.build", e.g. "8.1.0.12".
	 */
	public static final String VERSION_KEY = "release.version";

	private StarfaceReleaseInfo() {
	}

	/**
	 * @return the release version from the settings; "0.0.0.0" if not set
	 */
	public static String getVersion() {
		return StarfaceComponentProvider.getInstance().fetch(ConfigComponent.class).getSetupValueForKey(VERSION_KEY, "0.0.0.0");
	}
}
