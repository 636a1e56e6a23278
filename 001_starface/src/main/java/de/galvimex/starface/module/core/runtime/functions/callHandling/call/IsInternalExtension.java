/*
 * Checks whether a given number is an internal extension by asking the configuration model, which
 * is also given the local IP from the network configuration component. Blank input and numbers
 * that start with a plus sign are rejected before any lookup. A missing component or API also
 * yields false.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.callhandling.Callhandling;
import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Function(name = "IsInternalExtension", description = "Checks if the given extension is an internal one.")
public class IsInternalExtension extends CallHandlingFunction {

	@InputVar(label = "Extension to check.", description = "Can be any phone number. Use numbers or a plus-prefixed extension only.")
	public String extension;

	@OutputVar(label = "Result.", description = "True if the given extension is an internal one, false otherwise.")
	public Boolean isInternalExtension = false;

	@Override
	protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
		// The extension input has no default, so an unset value is null and also ends here. A
		// value such as "+123" returns false without a lookup.
		if (StringUtils.isBlank(this.extension) || this.extension.startsWith("+")) {
			this.isInternalExtension = false;
			return;
		}

		final StarfaceComponentProvider provider = getProvider();
		final Callhandling callhandling = provider.fetch(Callhandling.class);
		final NetworkConfigurationComponent ncc = provider.fetch(NetworkConfigurationComponent.class);
		// If the network component is missing, the IP passed on is null.
		final String ip = Optional.ofNullable(ncc).map(NetworkConfigurationComponent::getLocalIp).orElse(null);

		this.isInternalExtension = Optional
				.ofNullable(callhandling)
				.map(Callhandling::getConfigurationModelApi)
				.map(api -> api.isInternalExtension(this.extension, ip))
				.orElse(false);
	}

	/**
	 * Returns the provider singleton; executeImpl fetches both components through it.
	 */
	StarfaceComponentProvider getProvider() {
		return StarfaceComponentProvider.getInstance();
	}

}
