package de.galvimex.starface.helpers.failover;

import de.starface.core.component.StarfaceComponent;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;

/**
 * The role of this PBX in a failover pair. Only the active PBX runs module instances.
 */
public class FailoverComponent extends StarfaceComponent {

	/**
	 * Settings key; "true" while this PBX is the passive (standby) node.
	 */
	public static final String PASSIVE_MODE_KEY = "failover.passive";

	@ComponentField
	private ConfigComponent configComponent;

	/**
	 * @return true if this PBX is the passive node of a failover pair; false without failover
	 */
	public boolean isPbxInPassiveMode() {
		return configComponent.getSetupValueAsBoolean(PASSIVE_MODE_KEY, false);
	}
}
