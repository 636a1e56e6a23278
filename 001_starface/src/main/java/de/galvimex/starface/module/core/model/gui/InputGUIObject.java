/*
 * Base for GUI elements with localized texts. Each property in getPropertyNames (NAME and
 * DESCRIPTION by default) can own one ResourceKeyEntry, which holds one KeyValue per language
 * code. updateResourceBundle creates these entries, and the name, description and URL setters
 * mirror new values into the entry for defaultLocale's language. updateGUI copies stored values
 * back into the properties, and toProperties exports everything as one Properties per language.
 * copy clones through Java serialization, detached from its parent and given a new id.
 */
package de.galvimex.starface.module.core.model.gui;

import de.galvimex.commons.util.StringUtil;
import de.galvimex.starface.module.core.model.DeployableObject;
import de.galvimex.starface.module.core.model.gui.ResourceKeyEntry.PropertyName;
import de.galvimex.starface.tags.KeyValue;

import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public abstract class InputGUIObject extends DeployableObject {
	
	private static final long serialVersionUID = -1337751689348747043L;
	
	private InputGUIContainer parent;
	
	/**
	 * Lists the properties that get localized entries; subclasses may return their own set from
	 * getPropertyNames.
	 */
	protected PropertyName[] propertyNames = new PropertyName[] {
		ResourceKeyEntry.PropertyName.NAME, 
		ResourceKeyEntry.PropertyName.DESCRIPTION
	};
	
	/**
	 * Names the language whose entry the plain setters update and whose value seeds newly created
	 * entries.
	 */
	protected Locale defaultLocale = de.galvimex.starface.module.core.model.Module.DEFAULT_LOCALE;
	
	String resourceKey;
	
	private List<ResourceKeyEntry> resourceKeys = new ArrayList<>();
	
	public InputGUIObject copy() {
		InputGUIContainer oldParent = parent;
		// Clearing the parent stops serialization from dragging the whole parent tree into the
		// clone. The clone keeps the null parent, and the original gets its parent back.
		parent = null;
		InputGUIObject ret = SerializationUtils.clone(this);
		parent= oldParent;
		ret.setId(UUID.randomUUID().toString());
		return ret;
	}

	@Override
	public void afterLoad() {
		
	}
	
	@Override
	public void beforeSave() {
		
	}
	
	@Override
	public String getGUIString() {
		
		String escapedName = StringUtil.zappHtmlTags(getName());
    	escapedName = StringEscapeUtils.escapeHtml4(escapedName);
	    return this.getClass().getSimpleName() + ": '" + escapedName + "'";
	}
	
	@XmlTransient
	public InputGUIContainer getParent() {
		return parent;
	}

	public void setParent(InputGUIContainer parent) {
		this.parent = parent;
	}
	
	public void updateResourceBundle(List<Locale> locales) {
		// Builds entries only when none exist yet; existing entries are left untouched.
		if (resourceKeys.isEmpty()) {
			for (PropertyName property : getPropertyNames()) {
				initResourceKeys(property, locales);
			}
		}
		
	}
	
	public void updateResourceBundle(List<Locale> locales, Locale defaultLocale) {
		this.defaultLocale = defaultLocale;
		// Unlike the one-argument version, this one also pushes stored values back into the
		// properties when entries already exist.
		if (resourceKeys.isEmpty()) {
			for (PropertyName property : getPropertyNames()) {
				initResourceKeys(property, locales);
			}
		} else {
			for (PropertyName property : getPropertyNames()) {
				List<KeyValue> properties = initResourceKeys(property, locales);
				for (KeyValue entry : properties) {
					// Matches by language code, e.g. Locale.GERMAN matches the key "de".
					if (entry.getKey().equals(defaultLocale.getLanguage())) {
						property.setPropertyValue(this, entry.getValue());
					}
				}
			}
		}
		
	}

	/**
	 * Overwrites each property with its stored value for defaultLocale's language.
	 */
	public void updateGUI(Locale defaultLocale) {
		this.defaultLocale = defaultLocale;
		for (PropertyName property : getPropertyNames()) {
			List<KeyValue> properties = getResourceKeys(property);
			for (KeyValue entry : properties) {
				if (entry.getKey().equals(defaultLocale.getLanguage())) {
					property.setPropertyValue(this, entry.getValue());
				}
			}
		}
	}
	
	public void removeResourceBundle(Locale locale) {
		for (ResourceKeyEntry resource : resourceKeys) {
			Iterator<KeyValue> i = resource.getEntries().iterator();
			while (i.hasNext()) {
				// The language is compared case-insensitively and removed from every entry.
				if (StringUtils.equalsIgnoreCase(i.next().getKey(), locale.getLanguage())) {
					i.remove();
				}
			}
		}
	}
	
	public void addResourceBundle(Locale locale) {
		for (ResourceKeyEntry resource : resourceKeys) {
			// The new language starts with a null value in every existing entry.
			resource.getEntries().add(new KeyValue(locale.getLanguage(), null));
		}
	}
	
	private List<KeyValue> initResourceKeys(PropertyName propertyName, List<Locale> locales) {
		List<KeyValue> properties = getResourceKeys(propertyName);
		// A missing entry gets one KeyValue per given locale. Only defaultLocale receives the
		// property's current value; the others start as null.
		if (properties == null) {
			properties = new ArrayList<>();
			ResourceKeyEntry resourceKeyEntry = new ResourceKeyEntry();
			resourceKeyEntry.setPropertyName(propertyName);
			// The key names the class, the property and the object, e.g. "inputguitab.name{<id>}".
			resourceKeyEntry.setKey(getClass().getSimpleName().toLowerCase() + "." + propertyName.getName() + "{" + getId() + "}");
			resourceKeyEntry.setEntries(properties);
			resourceKeys.add(resourceKeyEntry);
			for (Locale locale : locales) {
				properties.add(new KeyValue(locale.getLanguage(), locale.equals(defaultLocale) ? propertyName.getPropertyValue(this) : null));
			}
		} else {
			// With an existing entry, the caller's locales list is rewritten to the stored
			// languages. Given [de, en] with stored keys [de, fr], the list becomes [de, fr], and
			// later properties in the caller's loop see that list.
			locales.clear();
			for (KeyValue property : properties) {
				locales.add(Locale.of(property.getKey()));
			}
		}
		return properties;
	}
	
	public List<ResourceKeyEntry> getResourceKeys() {
		return resourceKeys;
	}

	public void setResourceKeys(List<ResourceKeyEntry> resourceKeys) {
		this.resourceKeys = resourceKeys;
	}

	/**
	 * Returns the live entry list of the first entry for that property, or null when none exists.
	 */
	public List<KeyValue> getResourceKeys(PropertyName propertyName) {
		for (ResourceKeyEntry resourceKeyEntry : resourceKeys) {
			if (resourceKeyEntry.getPropertyName() == propertyName) {
				return resourceKeyEntry.getEntries();
			}
		}
		return null;
	}
	
	public String getResourcekeyValue(PropertyName propertyName, Locale locale, String defaultValue) {
		List<KeyValue> resourceKeys = getResourceKeys(propertyName);
		if (resourceKeys != null && !resourceKeys.isEmpty()) {
			for (KeyValue entry : resourceKeys) {
				if (StringUtils.equals(entry.getKey(), locale.getLanguage())) {
					// A blank stored value falls back to defaultValue, as does a language with no
					// entry.
					return StringUtils.firstNonBlank(entry.getValue(), defaultValue);
				}
			}
		}
		return defaultValue;
	}
	
	public String getResourcekeyValue(PropertyName propertyName, Locale locale) {
		// Falls back to the property's current plain value.
		return getResourcekeyValue(propertyName, locale, propertyName.getPropertyValue(this)); 
	}
	
	
	@Override
	public void setName(String name) {
		super.setName(name);
		// Before any entry exists, only the plain field changes.
		setResourceKey(PropertyName.NAME, defaultLocale, name);
	};
	
	@Override
	public void setDescription(String description) {
		super.setDescription(description);
		setResourceKey(PropertyName.DESCRIPTION, defaultLocale, description);
	};
	
	@Override
	public void setDescriptionURL(String descriptionURL) {
		super.setDescriptionURL(descriptionURL);
		setResourceKey(PropertyName.URL, defaultLocale, descriptionURL);
	};
	
	/**
	 * Does nothing when no entry exists for the property or language.
	 */
	public void setResourceKey(PropertyName propertyName, Locale locale, String value) {
		List<KeyValue> resourceKeys = getResourceKeys(propertyName);
		if (resourceKeys != null && !resourceKeys.isEmpty()) {
			for (KeyValue entry : resourceKeys) {
				if (StringUtils.equals(entry.getKey(), locale.getLanguage())) {
					entry.setValue(value);
					return;
				}
			}
		}
	}
	
	public PropertyName[] getPropertyNames() {
		return propertyNames;
	};
	
	public Map<String, Properties> toProperties(Map<String, Properties> lang2properties ) {
		for (ResourceKeyEntry resourceKeyEntry : getResourceKeys()) {
			for (KeyValue kv : resourceKeyEntry.getEntries()) {
				// Creates one Properties per language on first sight. A null value is stored as
				// "", since Properties rejects null.
				Properties properties = lang2properties.get(kv.getKey());
				if (properties == null) {
					properties = new Properties();
					lang2properties.put(kv.getKey(), properties);
				}
				
				properties.put(resourceKeyEntry.getKey(), StringUtils.trimToEmpty(kv.getValue()));
			} 
		}
		// Returns the same map it received, now filled with this object's entries.
		return lang2properties;
	};

}
