/*
 * Finds the local user accounts assigned to an e-mail address. execute normalises the input with
 * getNormalizeEMail, which accepts a bare address or one inside angle brackets. It then asks the
 * PersonAndAccountHandler for the matching account ids. Input that fails normalisation produces an
 * error log and an empty list.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Returns all users who have been assigned a particular e-mail address.")
public class GetUsersForEMail implements IBaseExecutable {

    @InputVar(label = "E-mail address", description = "Acceptable forms: 'name@server' and 'Owner <name@server>'.")
    public String emailAddress = "";

    @OutputVar(label = "Users", description = "All users who have been assigned this e-mail address.")
    public List<Integer> users;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        PersonAndAccountHandler paah = context.provider().fetch(PersonAndAccountHandler.class);
        this.users = Optional.of(this.emailAddress)
                .flatMap(this::getNormalizeEMail)
                .filter(StringUtils::isNotBlank)
                .map(paah::getLocalAccountsForEMail)
                .orElseGet(() -> {
                    // Reached when any earlier step left the Optional empty, so invalid input
                    // yields an empty list rather than null.
                    context.getLog().error("This is not a valid e-mail Address: " + this.emailAddress);
                    return new ArrayList<>();
                });
    }

    /**
     * For example "Owner <name@server>" becomes "name@server"; input that has no "@" after
     * trimming, such as "Owner", is rejected.
     */
    private Optional<String> getNormalizeEMail(String email) {
        return Optional.of(email)
                .filter(StringUtils::isNotBlank)
                .map(this::contentsOfAngleBrackets)
                .map(StringUtils::trimToEmpty)
                .filter(s -> s.contains("@"));
    }

    private String contentsOfAngleBrackets(String s) {
        // Both characters must appear; if substringBetween finds no pair in that order it returns
        // null and the Optional chain turns empty.
        if (s.contains("<") && s.contains(">")) {
            return StringUtils.substringBetween(s, "<", ">");
        }
        return s;
    }
}
