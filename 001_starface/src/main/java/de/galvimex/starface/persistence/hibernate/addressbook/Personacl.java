package de.galvimex.starface.persistence.hibernate.addressbook;

import java.io.Serializable;

/**
 * Marks a contact as private to an account (row of personacl). toString leaves the person out,
 * because Person prints its ACL set.
 */
public class Personacl implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer id;
	private Integer personid;
	private Integer acaccountid;
	private Person person;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getPersonid() {
		return personid;
	}

	public void setPersonid(Integer personid) {
		this.personid = personid;
	}

	public Integer getAcaccountid() {
		return acaccountid;
	}

	public void setAcaccountid(Integer acaccountid) {
		this.acaccountid = acaccountid;
	}

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	@Override
	public String toString() {
		return "Personacl [id=" + id + ", personid=" + personid + ", acaccountid=" + acaccountid + "]";
	}
}
