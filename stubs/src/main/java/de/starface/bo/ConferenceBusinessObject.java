// Stand-in for the PBX core: the business object of conference rooms. The stand-in holds no conferences.
package de.starface.bo;

public class ConferenceBusinessObject {

    /**
     * Removes the account from the conferences it takes part in and hands its own conferences
     * on; with no conferences held there is nothing to change.
     */
    public void updateConferencesForUserThatHasToBeDeleted(Integer accountId) {
    }
}
