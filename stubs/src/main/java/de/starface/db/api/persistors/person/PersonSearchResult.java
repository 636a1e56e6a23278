// Stand-in for the PBX core: one person found by an address book search, with its data and ACL rows.
package de.starface.db.api.persistors.person;

import java.util.List;

import de.starface.db.jooq.generated.tables.pojos.Person;
import de.starface.db.jooq.generated.tables.pojos.Personacl;
import de.starface.db.jooq.generated.tables.pojos.Persondata;

public record PersonSearchResult(Person person, List<Persondata> persondata, List<Personacl> personacls, Integer accountTypeId) {
}
