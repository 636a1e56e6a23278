/*
 * Wraps a FunctionkeyBean, which holds the persisted account id, name, position, key type and
 * attribute set, and adds runtime state: a FunctionkeyState, the dirty, valid, changed-attribute
 * and temporary flags, a target number, a subscription and a user state. Most getters and setters
 * delegate to the wrapped bean, so setFunctionkey swaps all of those values at once. The attribute
 * helpers keep strings in the bean's attribute set and convert to and from integers, dropping
 * non-numeric values. clone makes a deep copy through serialization. equals and hashCode cover
 * every instance field, while softEquals leaves out state and userState and uses the bean's own
 * softEquals.
 */
package de.galvimex.starface.persistence.hibernate.key;

import de.starface.domainobjects.enums.FunctionkeyType;
import de.starface.domainobjects.mutables.FunctionkeyBean;
import de.starface.integration.uci.java.v30.types.UserState;
import de.galvimex.starface.blfextension.enums.FunctionkeyState;
import de.galvimex.starface.util.Message;
import de.galvimex.starface.util.Positionable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class FunctionKeyBeanHb implements Serializable, Positionable, Cloneable {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts as NOTASSIGNED and reset restores it; getGuiState and getWarnings both read it.
	 */
	private FunctionkeyState state = FunctionkeyState.NOTASSIGNED;
	private boolean dirty;
	private boolean valid;
	private boolean changedAttributes;
	private String targetNumber;
	private String subscription;
	private UserState userState;
	private boolean temporary;
	/**
	 * Every constructor calls this() first, so reset puts a default bean here before the
	 * constructor overwrites it.
	 */
	private FunctionkeyBean functionkey;

	public FunctionKeyBeanHb() {
		// Building a default bean here keeps the delegating getters from hitting a null bean on a
		// fresh instance.
		reset();
	}

	public FunctionKeyBeanHb(FunctionkeyBean functionkey) {
		// reset runs first, clearing the flags and setting targetNumber to "" rather than null;
		// the given bean then replaces the default one.
		this();

		this.functionkey = functionkey;
	}

	public FunctionKeyBeanHb(int accountId, String name, int position, FunctionkeyType type) {
		this();

		// Id and the second bean field stay null; the attribute set starts as a new empty HashSet.
		this.functionkey = new FunctionkeyBean(null, null, accountId, name, position, type, new HashSet<>());
	}

	public FunctionKeyBeanHb(Integer id, int accountId, String name, int position, FunctionkeyType type) {
		this();

		this.functionkey = new FunctionkeyBean(id, null, accountId, name, position, type, new HashSet<>());
	}

	public void reset() {
		// Defaults are no id, no account, an empty name, position 0 and type ACCOUNTFK;
		// subscription, userState and temporary are not touched by reset.
		functionkey = new FunctionkeyBean(null, null, null, "", 0, FunctionkeyType.ACCOUNTFK, new HashSet<>());
		targetNumber = "";

		dirty = Boolean.FALSE;
		valid = Boolean.FALSE;
		changedAttributes = Boolean.FALSE;
		state = FunctionkeyState.NOTASSIGNED;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public Set<String> getAttributes() {
		// Collected into an unordered set, so attribute order is lost and equal strings collapse
		// into one.
		return functionkey.getAttributes().stream().map(FunctionkeyBean.FunctionkeyAttributeBean::getAttribute).collect(Collectors.toSet());
	}

	public FunctionkeyBean getFunctionkey() {
		return functionkey;
	}

	public void setFunctionkey(FunctionkeyBean functionkey) {
		this.functionkey = functionkey;
	}

	public Set<Integer> getAttributesAsInteger() {
		// LinkedHashSet keeps the order that getAttributes yields, which is itself unordered; for
		// example {"12","abc","7"} gives {12,7}.
		Set<Integer> intAttributes = new LinkedHashSet<>();
		for (String attribute : getAttributes()) {
			try {
				intAttributes.add(Integer.parseInt(attribute));
			} catch (NumberFormatException e) {
				// non-numeric attributes are skipped
			}
		}

		return intAttributes;
	}

	public String getFirstAttribute() {
		// "First" depends on the iteration order of the bean's attribute collection; returns null
		// when there are no attributes.
		return functionkey.getAttributes()
				.stream()
				.map(FunctionkeyBean.FunctionkeyAttributeBean::getAttribute)
				.findFirst()
				.orElse(null);
	}

	public void attributesClear() {
		functionkey.getAttributes().clear();
	}

	public void setAttribute(String attribute) {
		// Clearing first makes this a replace; a blank value leaves the key with no attributes,
		// because addAttribute ignores it.
		attributesClear();

		addAttribute(attribute);
	}

	public void setAttributeAsInteger(int attribute) {
		setAttribute(Integer.toString(attribute));
	}

	public void setAttributes(Collection<String> attributes) {
		// A null collection leaves the attributes untouched, while an empty one clears them.
		if (attributes != null) {
			attributesClear();

			// Adds directly to the bean, skipping the blank check in addAttribute; each new
			// attribute bean gets the key's current id, which is null for an unsaved key.
			functionkey.getAttributes().addAll(
					attributes.stream()
							.map(attribute -> new FunctionkeyBean.FunctionkeyAttributeBean(null, null, functionkey.getId(), attribute))
							.collect(Collectors.toSet())
			);
		}
	}

	public void setAttributesAsInteger(Collection<Integer> attributes) {
		// Unlike setAttributes, null is not accepted here: the attributes are cleared and then
		// stream() throws NullPointerException.
		attributesClear();

		setAttributes(attributes.stream().map(x -> Integer.toString(x)).collect(Collectors.toSet()));
	}

	public void addAttribute(String attribute) {
		// Null, empty and whitespace-only values are ignored without notice.
		if (StringUtils.isNotBlank(attribute)) {
			functionkey.addAttribute(attribute);
		}
	}

	public void removeAttribute(String attribute) {
		functionkey.removeAttribute(attribute);
	}

	public void removeAttributeAsInteger(Integer attribute) {
		removeAttribute(attribute.toString());
	}

	public int getAccountId() {
		return functionkey.getAccountId();
	}

	public void setAccountId(int accountId) {
		functionkey.setAccountId(accountId);
	}

	public String getName() {
		return functionkey.getName();
	}

	public void setName(String name) {
		functionkey.setName(name);
	}

	@Override
	public int getPosition() {
		return functionkey.getPosition();
	}

	@Override
	public void setPosition(int position) {
		functionkey.setPosition(position);
	}

	public FunctionkeyState getState() {
		return state;
	}

	public void setState(FunctionkeyState state) {
		this.state = state;
	}

	public boolean hasChangedAttributes() {
		return changedAttributes;
	}

	public void setChangedAttributes(boolean changed) {
		changedAttributes = changed;
	}

	public String getKeyType() {
		return functionkey.getKeytype().name();
	}

	/**
	 * Reads from the state enum, so it throws NullPointerException after setState(null).
	 */
	public int getGuiState() {
		return state.getGuiState();
	}

	public void setKeyType(String keyType) {
		try {
			// valueOf throws on null or on an unknown name, and any exception falls back to
			// QUICKDIALFK; for example, "foo" gives QUICKDIALFK.
			functionkey.setKeytype(FunctionkeyType.valueOf(keyType));
		} catch (Exception ex) {
			functionkey.setKeytype(FunctionkeyType.QUICKDIALFK);
		}
	}

	public FunctionkeyType getType() {
		return functionkey.getKeytype();
	}

	public void setType(FunctionkeyType type) {
		functionkey.setKeytype(type);
	}

	public int getId() {
		Integer id = functionkey.getId();
		// An unsaved key has a null id, which is reported as 0.
		return id == null ? 0 : id;
	}

	public void setId(int id) {
		functionkey.setId(id);
	}

	public int getFirstAttributeAsInteger() {
		// Returns -1 when there is no attribute or the first one isn't numeric; "42" gives 42 and
		// "x" gives -1.
		return NumberUtils.toInt(getFirstAttribute(), -1);
	}

	public String getTargetNumber() {
		return targetNumber;
	}

	public void setTargetNumber(String targetNumber) {
		// Null and whitespace-only input become "", and surrounding spaces are cut; " 123 " is
		// stored as "123".
		this.targetNumber = StringUtils.trimToEmpty(targetNumber);
	}

	public void addAttributeAsInteger(int attribute) {
		addAttribute(String.valueOf(attribute));
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public List<String> getWarnings(Locale locale) {
		List<String> warnings = new ArrayList<>();
		// Only a BLINKING key yields a message, and at most one; it uses the type's error key when
		// attributes changed, otherwise its warning key.
		if (FunctionkeyState.BLINKING == this.getState()) {
			if (changedAttributes) {
				warnings.add(Message.getMessage(locale, functionkey.getKeytype().getErrorKey()));
			} else {
				warnings.add(Message.getMessage(locale, functionkey.getKeytype().getWarningKey()));
			}
		}
		return warnings;
	}

	public String getSubscription() {
		return subscription;
	}

	public void setSubscription(String subscription) {
		this.subscription = subscription;
	}

	@Override
	public FunctionKeyBeanHb clone() {
		// Deep copy through Java serialization: every referenced object must be serializable, or
		// SerializationUtils throws.
		return SerializationUtils.clone(this);
	}

	public void removeAttributes() {
		attributesClear();
	}

	public UserState getUserState() {
		return userState;
	}

	public void setUserState(UserState userState) {
		this.userState = userState;
	}

	public boolean hasAttributes() {
		return !functionkey.getAttributes().isEmpty();
	}

	public boolean isTemporary() {
		return temporary;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	@Override
	public String toString() {
		return "FunctionKeyBeanHb{" +
				"state=" + state +
				", dirty=" + dirty +
				", valid=" + valid +
				", changedAttributes=" + changedAttributes +
				", targetNumber='" + targetNumber + '\'' +
				", subscription='" + subscription + '\'' +
				", userState=" + userState +
				", temporary=" + temporary +
				", functionkey=" + functionkey +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		FunctionKeyBeanHb that = (FunctionKeyBeanHb) o;

		// Transient flags count as well, so wrappers of equal beans differ when, for example, only
		// dirty differs.
		if (dirty != that.dirty)
			return false;
		if (valid != that.valid)
			return false;
		if (changedAttributes != that.changedAttributes)
			return false;
		if (temporary != that.temporary)
			return false;
		if (state != that.state)
			return false;
		if (targetNumber != null ? !targetNumber.equals(that.targetNumber) : that.targetNumber != null)
			return false;
		if (subscription != null ? !subscription.equals(that.subscription) : that.subscription != null)
			return false;
		if (userState != null ? !userState.equals(that.userState) : that.userState != null)
			return false;
		return functionkey != null ? functionkey.equals(that.functionkey) : that.functionkey == null;
	}

	public boolean softEquals(FunctionKeyBeanHb that) {
		if (this == that)
			return true;

		if (that == null || getClass() != that.getClass())
			return false;

		// Same checks as equals except state and userState, and the bean is compared with
		// softEquals; no hash method matches this relation.
		if (dirty != that.dirty)
			return false;
		if (valid != that.valid)
			return false;
		if (changedAttributes != that.changedAttributes)
			return false;
		if (temporary != that.temporary)
			return false;
		if (targetNumber != null ? !targetNumber.equals(that.targetNumber) : that.targetNumber != null)
			return false;
		if (subscription != null ? !subscription.equals(that.subscription) : that.subscription != null)
			return false;

		return functionkey != null ? functionkey.softEquals(that.functionkey) : that.functionkey == null;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal objects hash alike.
		int result = state != null ? state.hashCode() : 0;
		result = 31 * result + (dirty ? 1 : 0);
		result = 31 * result + (valid ? 1 : 0);
		result = 31 * result + (changedAttributes ? 1 : 0);
		result = 31 * result + (targetNumber != null ? targetNumber.hashCode() : 0);
		result = 31 * result + (subscription != null ? subscription.hashCode() : 0);
		result = 31 * result + (userState != null ? userState.hashCode() : 0);
		result = 31 * result + (temporary ? 1 : 0);
		result = 31 * result + (functionkey != null ? functionkey.hashCode() : 0);
		return result;
	}
}
