package de.galvimex.starface.beans;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Family name, first name and name space (the site of a federated account) of a person. The
 * display name is "Familyname, Firstname", followed by " (nameSpace)" when a name space is set.
 */
public class NameBean implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String familyName = "";
	protected String firstName = "";
	protected String nameSpace = "";

	/**
	 * Joins the non-blank parts with ", ", e.g. ("Meier", "Anna") gives "Meier, Anna" and
	 * ("Meier", null) gives "Meier".
	 */
	public static String getName(String familyName, String firstName) {
		String family = StringUtils.trimToEmpty(familyName);
		String first = StringUtils.trimToEmpty(firstName);
		if (family.isEmpty() || first.isEmpty()) {
			return family + first;
		}
		return family + ", " + first;
	}

	/**
	 * Like getName(familyName, firstName), with " (nameSpace)" appended when the name space is not
	 * blank, e.g. "Meier, Anna (Berlin)".
	 */
	public static String getName(String nameSpace, String familyName, String firstName) {
		String name = getName(familyName, firstName);
		if (StringUtils.isBlank(nameSpace)) {
			return name;
		}
		return name + " (" + nameSpace.trim() + ")";
	}

	public String getName() {
		return getName(nameSpace, familyName, firstName);
	}

	public String getFamilyName() {
		return familyName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		NameBean other = (NameBean) obj;
		return Objects.equals(familyName, other.familyName) && Objects.equals(firstName, other.firstName)
				&& Objects.equals(nameSpace, other.nameSpace);
	}

	@Override
	public int hashCode() {
		return Objects.hash(familyName, firstName, nameSpace);
	}
}
