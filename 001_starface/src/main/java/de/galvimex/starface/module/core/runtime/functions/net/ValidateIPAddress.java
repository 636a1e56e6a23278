/*
 * Checks a string as an IPv4 or IPv6 address through NetworkUtils and writes the verdict to the
 * result output.
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.utils.NetworkUtils;

@Function(description = "Validates passed IP address.")
public class ValidateIPAddress implements IBaseExecutable {

    @InputVar(label = "IP Address", description = "The IP address to validate.")
    public String ipAddress;
    @InputVar(label = "Validate IPv6", description = "If true, the address is validated as an IPv6 address, otherwise as an IPv4 address.")
    public Boolean isIPv6;
    @OutputVar(label = "Result", description = "Whether the IP address is valid or not.")
    public Boolean result;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception {
        // Boolean.TRUE.equals treats a null isIPv6 like false, so an unset flag validates the
        // address as IPv4 without a NullPointerException.
        if (Boolean.TRUE.equals(this.isIPv6)) {
            result = NetworkUtils.validIPv6Address(ipAddress);
        } else {
            result = NetworkUtils.validIPv4Address(ipAddress);
        }
    }
}
