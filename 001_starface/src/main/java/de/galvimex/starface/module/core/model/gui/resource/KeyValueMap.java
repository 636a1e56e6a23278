/*
 * Describes a GUI input whose value is a key/value map, and reports VariableType.MAP as its
 * declared type to the InputGUIDescriptor base. It also holds the types of keys and values and the
 * labels of the key and value headers. Setting either label also stores it as a resource key in
 * the base's defaultLocale. The overridden getPropertyNames adds HEADER_KEY and HEADER_VALUE to
 * NAME and DESCRIPTION, so both header labels appear among the properties this descriptor reports.
 */
package de.galvimex.starface.module.core.model.gui.resource;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.ResourceKeyEntry;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.LinkedHashMap;
import java.util.Map;

@XmlRootElement
public class KeyValueMap extends InputGUIDescriptor {

	private static final long serialVersionUID = 1L;
	/**
	 * Both types start as OBJECT until a setter narrows them; nothing in this class checks entries
	 * against them.
	 */
	private VariableType keyType = VariableType.OBJECT;
	private VariableType valueType = VariableType.OBJECT;
	private String keyName = "Key";
	private String valueName = "Value";
	/**
	 * This array is the one returned by getPropertyNames, so changes to its contents show up in
	 * every later call.
	 */
	private ResourceKeyEntry.PropertyName[] propertyNames = new ResourceKeyEntry.PropertyName[] {
		ResourceKeyEntry.PropertyName.NAME,
		ResourceKeyEntry.PropertyName.DESCRIPTION,
		ResourceKeyEntry.PropertyName.HEADER_KEY,
		ResourceKeyEntry.PropertyName.HEADER_VALUE
	};
	/**
	 * LinkedHashMap returns entries in insertion order; setEntries swaps in whatever map it gets,
	 * which may not keep that order.
	 */
	private Map<String, String> entries = new LinkedHashMap<>();
	
	public VariableType getKeyType() {
		return keyType;
	}
	
	public void setKeyType(VariableType keyType) {
		this.keyType = keyType;
	}
	
	public VariableType getValueType() {
		return valueType;
	}
	
	public void setValueType(VariableType valueType) {
		this.valueType = valueType;
	}
	
	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
		// Only the setter writes the HEADER_KEY resource; the field's initial text is not pushed
		// to resources by this class.
		setResourceKey(ResourceKeyEntry.PropertyName.HEADER_KEY, defaultLocale, keyName);
	}

	public String getValueName() {
		return valueName;
	}

	public void setValueName(String valueName) {
		this.valueName = valueName;
		setResourceKey(ResourceKeyEntry.PropertyName.HEADER_VALUE, defaultLocale, valueName);
	}
	
	public Map<String, String> getEntries() {
		return entries;
	}

	public void setEntries(Map<String, String> entries) {
		this.entries = entries;
	}

	@Override
	public VariableType getDeclarationType() {
		return VariableType.MAP;
	}

	@Override
	public ResourceKeyEntry.PropertyName[] getPropertyNames() {
		return propertyNames;
	}
	
}
