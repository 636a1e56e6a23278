// Stand-in for the PBX core: the avatars of persons (in memory).
package de.starface.db.api.persistors.avatar;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import de.starface.domainobjects.Avatar;

public class AvatarPersistor {

    private final Map<Integer, Avatar> avatars = new ConcurrentHashMap<>();

    public Optional<Avatar> getAvatarByPersonId(int personId) {
        return Optional.ofNullable(avatars.get(personId));
    }
}
