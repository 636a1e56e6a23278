package de.galvimex.starface;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;

/**
 * The product this installation runs as.
 */
public final class StarfaceProductConfiguration {

	/**
	 * Settings key of the product label.
	 */
	public static final String PRODUCT_LABEL_KEY = "product.label";

	private StarfaceProductConfiguration() {
	}

	/**
	 * @return the product label from the settings; empty if not set
	 */
	public static String getProductLabel() {
		return StarfaceComponentProvider.getInstance().fetch(ConfigComponent.class).getSetupValueForKey(PRODUCT_LABEL_KEY, "");
	}
}
