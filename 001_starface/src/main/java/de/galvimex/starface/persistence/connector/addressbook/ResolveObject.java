package de.galvimex.starface.persistence.connector.addressbook;

import de.galvimex.starface.beans.NameBean;

import org.apache.commons.lang3.StringUtils;

/**
 * The contact a phone number resolves to. A private contact carries the account it belongs to;
 * for a public contact privateAccountId is null.
 */
public class ResolveObject {

	private String id;
	private String name;
	private String firstname;
	private String company;
	private Integer privateAccountId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public Integer getPrivateAccountId() {
		return privateAccountId;
	}

	public void setPrivateAccountId(Integer privateAccountId) {
		this.privateAccountId = privateAccountId;
	}

	/**
	 * @return the name, as "Meier, Anna", with the company in brackets if there is one, e.g.
	 *         "Meier, Anna (ACME)"; the company alone for a contact without a name
	 */
	public String getDisplayString() {
		String fullName = NameBean.getName(name, firstname);
		if (StringUtils.isBlank(company)) {
			return fullName;
		}
		return fullName.isEmpty() ? company.trim() : fullName + " (" + company.trim() + ")";
	}
}
