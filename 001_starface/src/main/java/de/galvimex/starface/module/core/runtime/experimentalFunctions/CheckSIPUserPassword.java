/*
 * Audits the SIP credentials of every phone the handler lists. execute walks each phone's SIP
 * accounts and passes username and password to checkUserPassCombo for scoring. It then clears the
 * warning when the password score exceeds 45 with a weak username, or when an IP restriction
 * (permit) is set. Reports that still warn go to the head of testList and are counted in
 * numWarnings and warning; the rest are appended, so flagged accounts come before unflagged ones.
 * UserPassReport holds each account's scores, the minimums they were judged against and a comment,
 * and its toString gives the debug log text.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.galvimex.starface.config.phone.forms.PhoneListBean;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.SipAndPhonesHandler;
import de.galvimex.starface.persistence.databean.config.phone.SipPhoneBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Checks the strength of a given password or username", visibility = Visibility.Private)
public class CheckSIPUserPassword implements IBaseExecutable {


    /**
     * Lowest password score that avoids a warning; checkUserPassCombo copies it into each report.
     */
    @InputVar(label = "minPasswordStrength", type = VariableType.NUMBER)
    public int minPasswordStrength = 35;

    /**
     * Lowest username score that avoids a warning; the username is scored by the same checker as
     * the password.
     */
    @InputVar(label = "minUserNameStrength", type = VariableType.NUMBER)
    public int minUserNameStrength = 20;

    /**
     * Each warning report is inserted at index 0, so among warnings the latest account comes
     * first. Non-warning reports follow in the order they were met.
     */
    @OutputVar(label = "testList", description = "List of Combos", type = VariableType.LIST)
    public List<UserPassReport> testList = new ArrayList<UserPassReport>();

    /**
     * Set true by the first report that still warns and never reset within execute; numWarnings
     * counts the same reports, so it equals the number inserted at the head of testList.
     */
    @OutputVar(label = "warning", description = "Are there any problems with my users or passwords", type = VariableType.BOOLEAN)
    public boolean warning;

    @OutputVar(label = "numWarnings", type = VariableType.NUMBER)
    public int numWarnings;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {


        SipAndPhonesHandler sipAndPhonesHandler = context.provider().fetch(SipAndPhonesHandler.class);
        List<PhoneListBean> phoneList = sipAndPhonesHandler.getPhoneList();

        for (PhoneListBean phoneListBean : phoneList) {
            // A phone can have several SIP accounts, and each one gets its own report.
            List<SipPhoneBean> phones = sipAndPhonesHandler.getPhoneSips(phoneListBean.getId());
            for (SipPhoneBean phone : phones) {
                String password = phone.getPassword();
                String username = phone.getUsername();
                String ipRestrichtion = phone.getPermit();
                UserPassReport report = checkUserPassCombo(username, password, minPasswordStrength,
                        minUserNameStrength);

                // A password scoring above 45 makes up for a weak username. With the defaults,
                // username 10 and password 50 would warn (10 < 20) but is cleared here. The 45 is
                // fixed and does not follow minPasswordStrength.
                if (report.getPassStrength() > 45 && report.getUserStrength() < minUserNameStrength) {
                    report.setWarn(false);
                    report.setComment("Password is strong enough to allow insecure usernames");
                }
                // A non-empty permit clears any warning whatever the scores. When both overrides
                // apply, its comment replaces the one set just above.
                if (!StringUtils.isEmpty(ipRestrichtion)) {
                    report.setWarn(false);
                    report.setComment("IP-Restriction: " + ipRestrichtion);
                }
                if (report.isWarn()) {
                    warning = true;
                    numWarnings++;
                    testList.add(0, report);
                } else {
                    testList.add(report);
                }
                // Logs the toString form, which starts with either the security warning or "[OK]".
                context.getLog().debug(report.toString());
            }
        }
    }

    /**
     * Scores both strings with one CheckPasswordStrength and builds the report. warn is true when
     * either score falls below its own minimum. The minimums are stored in the report so its
     * toString can say which part failed.
     */
    public UserPassReport checkUserPassCombo(String username, String password, int _minPasswordStrength,
                                             int _minUserNameStrength) {
        CheckPasswordStrength checkStrength = new CheckPasswordStrength();
        int passwordStrength = 0;
        // A password equal to the username keeps a score of 0, so it warns for any positive
        // minimum; for example "1001"/"1001" gives 0 < 35.
        if (!password.equals(username)) {
            passwordStrength = checkStrength.checkPasswordStrength(password);
        }
        int userStrength = checkStrength.checkPasswordStrength(username);
        UserPassReport report = new UserPassReport();
        report.set_minPasswordStrength(_minPasswordStrength);
        report.set_minUserNameStrength(_minUserNameStrength);
        report.setUsername(username);
        report.setPassStrength(passwordStrength);
        // Both text labels come from the same checker, so username and password are described on
        // one scale.
        report.setPasswordStrengthText(checkStrength.getPasswordStrengthText(passwordStrength));
        report.setUserStrength(userStrength);
        report.setUserStrengthText(checkStrength.getPasswordStrengthText(userStrength));
        report.setWarn(userStrength < _minUserNameStrength || passwordStrength < _minPasswordStrength);
        return report;

    }

    /**
     * Result for one account. Its minUserNameStrength and minPasswordStrength fields shadow the
     * outer inputs, so the two setters below write the report's own copies.
     */
    public class UserPassReport {
        public void set_minUserNameStrength(int _minUserNameStrength) {
            minUserNameStrength = _minUserNameStrength;
        }

        public void set_minPasswordStrength(int _minPasswordStrength) {
            minPasswordStrength = _minPasswordStrength;
        }

        @Override
        public String toString() {
            // Names what to change: "username and password" when both are below their minimums,
            // otherwise "username" and/or "password" for whichever is below. For example, user 10
            // and pass 50 with minimums 20/35 gives "username". The comment line is added only
            // when it is non-empty.
            return (
                    warn ?
                            (
                                    "[SECURITY WARNING] please change: " +
                                            (
                                                    (userStrength < minUserNameStrength && passStrength < minPasswordStrength ?
                                                            "username and password" :
                                                            (userStrength < minUserNameStrength ? "username" : "")
                                                                    + (passStrength < minPasswordStrength ? "password" : "")
                                                    )
                                            )
                            ) : "[OK]")
                    + "\n username=" + username
                    + "\n username-strength=" + userStrengthText
                    + "\n password-strength=" + passwordStrengthText
                    + (StringUtils.isEmpty(comment) ? "" : ("\n " + comment));

        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getUserStrengthText() {
            return userStrengthText;
        }

        public void setUserStrengthText(String userStrengthText) {
            this.userStrengthText = userStrengthText;
        }

        public int getUserStrength() {
            return userStrength;
        }

        public void setUserStrength(int userStrength) {
            this.userStrength = userStrength;
        }

        public String getPasswordStrengthText() {
            return passwordStrengthText;
        }

        public void setPasswordStrengthText(String passwordStrengthText) {
            this.passwordStrengthText = passwordStrengthText;
        }

        public int getPassStrength() {
            return passStrength;
        }

        public void setPassStrength(int passStrength) {
            this.passStrength = passStrength;
        }

        public boolean isWarn() {
            return warn;
        }

        public void setWarn(boolean warn) {
            this.warn = warn;
        }

        String username = "";
        String userStrengthText = "";
        int userStrength;
        String passwordStrengthText = "";
        int passStrength;
        boolean warn;
        int minUserNameStrength;
        int minPasswordStrength;
        /**
         * Empty means no note, and toString then omits the line; execute replaces the comment
         * rather than appending to it.
         */
        String comment = "";

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }
    }

}
