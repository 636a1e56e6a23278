// Stand-in for the PBX core: the avatars of persons.
package de.starface.db.api.persistors.avatar;

import java.util.Optional;

import de.starface.domainobjects.Avatar;

/**
 * The PBX holds no avatars here.
 */
public class AvatarPersistor {

    public Optional<Avatar> getAvatarByPersonId(int personId) {
        return Optional.empty();
    }
}
