/*
 * Reads one named property of a user through bean reflection and writes it to userPropertyValue.
 * The name of the chosen enum constant is passed as the property name to
 * PropertyUtils.getProperty, and the getter's result is handed on without conversion.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import de.starface.rest.users.model.User;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.Validate;

@Function(description = "Reads the fields of a user object.")
public class UserReadLens implements IBaseExecutable {

    @InputVar(label = "User", valueByValueAllowed = false)
    public User user;

    /**
     * Each constant name must match a readable bean property of User exactly, such as familyName
     * for getFamilyName; otherwise getProperty throws NoSuchMethodException.
     */
    public enum PropertyNames {
        id,
        personId,
        language,
        email,
        password,
        login,
        namespace,
        familyName,
        firstName,
        missedCallReport,
        faxCallerId,
        faxHeader,
        faxCoverPage,
        faxEmailJournal
    }

    @InputVar(label = "Property name")
    public PropertyNames userPropertyName = PropertyNames.id;

    @OutputVar(label = "Property value")
    public Object userPropertyValue;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // With no property chosen nothing is read and userPropertyValue keeps its previous value.
        // A null user, by contrast, makes Validate throw NullPointerException.
        if (userPropertyName == null) {
            return;
        }

        Validate.notNull(user, "User object is null");
        userPropertyValue = PropertyUtils.getProperty(user, userPropertyName.name());
    }

}
