package de.galvimex.starface.phonesetup.dom;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A phone type definition, read from an XML file of this form:
 *
 * <pre>
 * &lt;phone id="12" name="D785" manufacturer="SNOM" suffix4account="_snom"
 *        functionkeys="true" editable="false" encryptioncapable="true"&gt;
 *   &lt;sip&gt;
 *     &lt;property name="transport" value="udp"/&gt;
 *   &lt;/sip&gt;
 * &lt;/phone&gt;
 * </pre>
 *
 * id is the phonedefaultsip id of the type; the sip properties are phonedefaultsip columns and
 * their values. Missing boolean attributes are false.
 */
public class PhoneConfig {

	private final File file;
	private final int dbID;
	private final String phoneName;
	private final String manufacturer;
	private final String suffix4Account;
	private final boolean supportsFunctionKeys;
	private final boolean editable;
	private final boolean encryptionCapable;
	private final SipProperties sipProperties = new SipProperties();

	/**
	 * Reads the definition from the file. Throws if the file is no well-formed XML or the id is no
	 * number.
	 */
	public PhoneConfig(File file) throws Exception {
		this.file = file;
		Element phone = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		dbID = Integer.parseInt(phone.getAttribute("id").trim());
		phoneName = phone.getAttribute("name");
		manufacturer = phone.getAttribute("manufacturer");
		suffix4Account = phone.getAttribute("suffix4account");
		supportsFunctionKeys = Boolean.parseBoolean(phone.getAttribute("functionkeys"));
		editable = Boolean.parseBoolean(phone.getAttribute("editable"));
		encryptionCapable = Boolean.parseBoolean(phone.getAttribute("encryptioncapable"));
		NodeList sip = phone.getElementsByTagName("sip");
		if (sip.getLength() > 0) {
			NodeList properties = ((Element) sip.item(0)).getElementsByTagName("property");
			for (int i = 0; i < properties.getLength(); i++) {
				Element property = (Element) properties.item(i);
				sipProperties.properties.put(property.getAttribute("name"), property.getAttribute("value"));
			}
		}
	}

	public File getFile() {
		return file;
	}

	public int getDbID() {
		return dbID;
	}

	public String getPhoneName() {
		return phoneName;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getSuffix4Account() {
		return suffix4Account;
	}

	public boolean getSupportsFunctionKeys() {
		return supportsFunctionKeys;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isEncryptionCapable() {
		return encryptionCapable;
	}

	public SipProperties getSipProperties() {
		return sipProperties;
	}

	/**
	 * The phonedefaultsip columns of the type, in file order.
	 */
	public static class SipProperties {
		private final Map<String, String> properties = new LinkedHashMap<>();

		public Map<String, String> getProperties() {
			return properties;
		}
	}
}
