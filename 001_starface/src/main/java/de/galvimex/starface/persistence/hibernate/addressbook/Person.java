/*
 * Holds one address book entry: account link, names, folder number, ACL and data sets, and a uuid.
 * Folder classification is delegated to FolderType, which reads accountid, personacls and folder.
 * equals and hashCode both use every field, including id and the two sets.
 */
package de.galvimex.starface.persistence.hibernate.addressbook;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class Person implements Serializable {
	private static final long serialVersionUID = 4980069369427128400L;
	
	/**
	 * Boxed so each value can be absent; FolderType treats a null accountid or folder the same as
	 * zero.
	 */
	private Integer id;
	private Integer accountid;
	private Integer accounttypeid;
	/**
	 * Empty by default; the constructors store the names they are given as they are, null
	 * included.
	 */
	private String familyname = "";
	private String firstname = "";
	private Integer folder;
	/**
	 * Starts empty, so FolderType's isEmpty check sees no ACLs; the seven-argument constructor
	 * stores the given sets directly.
	 */
	private Set<Personacl> personacls = new HashSet<Personacl>(0);
	private Set<Persondata> persondatas = new HashSet<Persondata>(0);
	private String uuid;

	public Person() {
	}

	public Person(Integer id, Integer accountid, String familyname, String firstname, Integer folder,
			Set<Personacl> personacls, Set<Persondata> persondatas) {
		this.id = id;
		this.accountid = accountid;
		this.familyname = familyname;
		this.firstname = firstname;
		this.folder = folder;
		this.personacls = personacls;
		this.persondatas = persondatas;
	}

	/**
	 * Leaves the ACL and data sets at their empty defaults, and accounttypeid and uuid null.
	 */
	public Person(Integer id, Integer accountid, String familyname, String firstname, Integer folder) {
		this.id = id;
		this.accountid = accountid;
		this.familyname = familyname;
		this.firstname = firstname;
		this.folder = folder;
	}

	/**
	 * Computed on each call from the current fields, not stored.
	 */
	public FolderType getFolderType() {
		return FolderType.getFolderType(this);
	}
	
	/**
	 * For Other this is the folder number as a string: folder 12 gives "12".
	 */
	public String getFolderName() {
		return FolderType.getFolderName(this);
	}

	public Integer getAccounttypeid() {
		return accounttypeid;
	}

	public void setAccounttypeid(Integer accountTypeId) {
		this.accounttypeid = accountTypeId;
	}

	public Integer getFolder() {
		return this.folder;
	}

	public void setFolder(Integer folder) {
		this.folder = folder;
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getAccountid() {
		return this.accountid;
	}

	public void setAccountid(Integer accountid) {
		this.accountid = accountid;
	}

	public String getFamilyname() {
		return this.familyname;
	}

	public void setFamilyname(String familyname) {
		this.familyname = familyname;
	}

	public String getFirstname() {
		return this.firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public Set<Personacl> getPersonacls() {
		return this.personacls;
	}

	public void setPersonacls(Set<Personacl> personacls) {
		this.personacls = personacls;
	}

	public Set<Persondata> getPersondatas() {
		return this.persondatas;
	}

	public void setPersondatas(Set<Persondata> persondatas) {
		this.persondatas = persondatas;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public String toString() {
		return "Person [id=" + id + ", accountid=" + accountid + ", accounttypeid=" + accounttypeid + ", familyname=" + familyname + ", firstname="
				+ firstname + ", folder=" + folder + ", personacls=" + personacls + ", persondatas=" + persondatas + ", uuid=" + uuid + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Person person = (Person) o;
		// Every field takes part, so changing any of them, such as adding an ACL, changes
		// equality; hashCode uses the same nine fields.
		return Objects.equals(id, person.id) && Objects.equals(accountid, person.accountid)
				&& Objects.equals(accounttypeid, person.accounttypeid) && Objects.equals(familyname, person.familyname)
				&& Objects.equals(firstname, person.firstname) && Objects.equals(folder, person.folder)
				&& Objects.equals(personacls, person.personacls) && Objects.equals(persondatas, person.persondatas)
				&& Objects.equals(uuid, person.uuid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, accountid, accounttypeid, familyname, firstname,
				folder, personacls, persondatas, uuid);
	}
}
