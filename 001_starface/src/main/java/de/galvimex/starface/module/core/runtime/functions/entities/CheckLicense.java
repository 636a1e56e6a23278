/*
 * Reports whether the server licence held by the platform's license component is valid, storing
 * the answer in isValid.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import de.starface.license.manager.LicenseComponent;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Optional;

@Function(description = "Tests whether the server licence is valid.")
public class CheckLicense implements IBaseExecutable {

    /**
     * A primitive boolean, so it reads false until execute assigns it.
     */
    @OutputVar(label = "Valid", description = "True if the license is valid. False if the license has expired or if there is no license.")
    public boolean isValid;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        LicenseComponent lc = context.provider().fetch(LicenseComponent.class);
        // If getServerLicense yields null the chain becomes empty and isValid is false; otherwise
        // the component itself judges the license it returned.
        this.isValid = Optional.of(lc)
                             .map(LicenseComponent::getServerLicense)
                             .map(lc::isLicenseValid)
                             .orElse(false);

    }
}
