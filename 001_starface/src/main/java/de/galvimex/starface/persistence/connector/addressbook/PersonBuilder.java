/*
 * Converts jOOQ-generated person, ACL and data rows into a Hibernate addressbook Person graph. The
 * constructor indexes the Datadefault rows by id. The fluent setters supply the person, account
 * type, data list and ACL list, and build then reads them. build needs person, personData and
 * personacls set beforehand; accountTypeId may stay null and is copied as given. The ACL and data
 * entities each get a back-reference to the new Person and its id.
 */
package de.galvimex.starface.persistence.connector.addressbook;

import de.starface.db.jooq.generated.tables.pojos.Person;
import de.starface.db.jooq.generated.tables.pojos.Personacl;
import de.starface.db.jooq.generated.tables.pojos.Persondata;
import de.galvimex.starface.persistence.hibernate.addressbook.Datadefault;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PersonBuilder {

	private Person person;

	private Integer accountTypeId;

	private List<Persondata> persondata;

	/**
	 * Indexed by id; if two Datadefault rows share an id, the later one replaces the earlier.
	 */
	private final Map<Integer, Datadefault> datadefaults = new HashMap<>();

	private List<Personacl> personacls;

	public PersonBuilder(Iterable<Datadefault> datadefaults) {
		for (final Datadefault datadefault : datadefaults) this.datadefaults.put(datadefault.getId(), datadefault);
	}

	public PersonBuilder person(Person person) {
		this.person = person;
		return this;
	}

	public PersonBuilder accountTypeId(Integer accountTypeId) {
		this.accountTypeId = accountTypeId;
		return this;
	}

	public PersonBuilder personData(List<Persondata> persondata) {
		this.persondata = persondata;
		return this;
	}

	public PersonBuilder personacls(List<Personacl> personacls) {
		this.personacls = personacls;
		return this;
	}

	/**
	 * The local person shadows the field: this.person is the jOOQ source, and person is the new
	 * entity passed to the helpers as their back-reference.
	 */
	de.galvimex.starface.persistence.hibernate.addressbook.Person build() {
		final de.galvimex.starface.persistence.hibernate.addressbook.Person person
				= new de.galvimex.starface.persistence.hibernate.addressbook.Person();

		person.setId(this.person.getId());
		person.setAccountid(this.person.getAccountid());
		person.setAccounttypeid(accountTypeId);
		person.setFamilyname(this.person.getFamilyname());
		person.setFirstname(this.person.getFirstname());
		person.setFolder(this.person.getFolder());
		person.setPersonacls(buildPersonacls(person));
		person.setPersondatas(buildPersondata(person));
		person.setUuid(this.person.getUuid());
		return person;
	}

	private Set<de.galvimex.starface.persistence.hibernate.addressbook.Personacl> buildPersonacls(
			de.galvimex.starface.persistence.hibernate.addressbook.Person person) {

		final Set<de.galvimex.starface.persistence.hibernate.addressbook.Personacl> personacls
				= new HashSet<>();
		// Each ACL entity takes its personid from the jOOQ person, not from the ACL row.
		for (final Personacl personaclJooq : this.personacls) {
			final de.galvimex.starface.persistence.hibernate.addressbook.Personacl personaclHb
					= new de.galvimex.starface.persistence.hibernate.addressbook.Personacl();
			personaclHb.setPerson(person);
			personaclHb.setPersonid(this.person.getId());
			personaclHb.setId(personaclJooq.getId());
			personaclHb.setAcaccountid(personaclJooq.getAcaccountid());

			personacls.add(personaclHb);
		}

		return personacls;
	}

	private Set<de.galvimex.starface.persistence.hibernate.addressbook.Persondata> buildPersondata(
			de.galvimex.starface.persistence.hibernate.addressbook.Person person) {

		final HashSet<de.galvimex.starface.persistence.hibernate.addressbook.Persondata> result = new HashSet<>();
		for (Persondata persondataJooq : persondata) {
			de.galvimex.starface.persistence.hibernate.addressbook.Persondata persondataHb
					= new de.galvimex.starface.persistence.hibernate.addressbook.Persondata();
			persondataHb.setPersonid(this.person.getId());
			persondataHb.setPerson(person);
			persondataHb.setValue(persondataJooq.getValue());
			persondataHb.setDatadefaultid(persondataJooq.getDatadefaultid());
			persondataHb.setGrouping(persondataJooq.getGrouping());
			// When a row's datadefault id is not among the constructor's rows, the lookup returns
			// null and the entity keeps only the id without its Datadefault.
			persondataHb.setDatadefault(datadefaults.get(persondataJooq.getDatadefaultid()));

			result.add(persondataHb);
		}
		return result;
	}
}
