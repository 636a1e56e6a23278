package de.galvimex.starface.persistence.databean.core;

import java.io.Serializable;
import java.util.Objects;

/**
 * A row of account2voicemailannounce: a voicebox announcement file owned by an account (account
 * 0 holds the shared ones). equals and hashCode cover all four fields.
 */
public class Account2VoicemailannounceBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * -1 until set. An id that has no row makes writeAccount2Voicemailannounce insert one.
	 */
	private int id = -1;
	private int accountId = -1;
	private String filename = "";
	private String description = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Account2VoicemailannounceBean)) {
			return false;
		}
		Account2VoicemailannounceBean that = (Account2VoicemailannounceBean) o;
		return id == that.id && accountId == that.accountId && Objects.equals(filename, that.filename)
				&& Objects.equals(description, that.description);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, accountId, filename, description);
	}
}
