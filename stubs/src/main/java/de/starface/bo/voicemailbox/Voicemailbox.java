// Stand-in for the PBX core: a voicemail box (row of voicemailuser) with its assigned users and groups and the announcements it may play.
package de.starface.bo.voicemailbox;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * @param <U> the bean of an assigned user
 * @param <G> the bean of an assigned group
 * @param <A> the bean of an announcement
 */
@Getter
@Setter
public class Voicemailbox<U, G, A> {
    private int id;
    private String voiceboxName;
    private String password;
    private String mailbox;
    private String context;
    private int busyAnnounce;
    private int unavailableAnnounce;
    private boolean onlyAnnounce;
    private int recordvmlength;
    private List<U> voiceboxUsers = new ArrayList<>();
    private List<G> voiceboxGroups = new ArrayList<>();
    private List<A> availableAnnounces = new ArrayList<>();
}
