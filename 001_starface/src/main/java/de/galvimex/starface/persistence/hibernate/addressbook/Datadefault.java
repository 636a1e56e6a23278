package de.galvimex.starface.persistence.hibernate.addressbook;

import java.io.Serializable;

/**
 * Definition of a contact data field (row of datadefault): its name, the block it belongs to and
 * the account type it applies to.
 */
public class Datadefault implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;
	private Integer block;
	private Integer accounttypeid;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getBlock() {
		return block;
	}

	public void setBlock(Integer block) {
		this.block = block;
	}

	public Integer getAccounttypeid() {
		return accounttypeid;
	}

	public void setAccounttypeid(Integer accounttypeid) {
		this.accounttypeid = accounttypeid;
	}
}
