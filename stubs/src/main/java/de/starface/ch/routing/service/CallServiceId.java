// Stand-in for the PBX core: the call services with their ids in the "service" table of the PBX database.
package de.starface.ch.routing.service;

/**
 * The ids are the keys of the "service" rows; the schema has to hold a row for each.
 */
public enum CallServiceId {
    UserService(1),
    RingAllGroupService(2),
    BroadcastService(3),
    CallHuntingService(4),
    ConferenceRoomService(5),
    ManagedConferenceService(6),
    EmergencyService(7),
    FaxService(12),
    QueueEntryService(13),
    FaxToMailService(16);

    private final int id;

    CallServiceId(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
