/*
 * Holds the settings of one line as a mutable bean that callers fill through setters and read back
 * through getters. The kind of line is kept in conType, apart from zapataconf. setZapataconf does
 * not change conType, so setConType must also be called for the two to agree; isProviderType and
 * isNGNProviderType read only conType. The provider bean, number blocks and cards are final
 * collections, and callers change them in place. The ISDN incoming number format comes from the
 * stored name, or else from one of the two country defaults, chosen by ctrType.
 */
package de.galvimex.starface.config.wire.forms;

import de.starface.ch.processing.model.data.CountryInformation;
import de.starface.core.asterisk.config.helpers.IncomingCallNumberFormat;
import de.galvimex.starface.persistence.databean.config.line.DeviceConfigBean;
import de.galvimex.starface.persistence.databean.config.line.ProviderBean;
import de.galvimex.starface.persistence.databean.core.NumberBlockBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A line (row of lineconfiguration with its wiresettings): provider lines carry a ProviderBean,
 * hardware lines the cards they are allocated on. A new bean is a SIP provider line
 * (zapataconf "SIP").
 */
public class WireUnitBean {

	private int lineconfigurationid;
	private String wireName;
	/**
	 * The default "SIP" goes with the default conType PROVIDER, so a new bean is a provider line
	 * in both fields.
	 */
	private String zapataconf = "SIP";
	/**
	 * The ISDN connection type id (1 point-to-point, 2 point-to-multipoint), 0 for other lines.
	 */
	private int ctrType;
	/**
	 * Empty rather than null by default, so a bean that never had it set returns "".
	 */
	private String lineconfOverride = "";
	private boolean useLineconfOverrride;
	/**
	 * The name of an IncomingCallNumberFormat constant; getIncomingISDNCallNumberFormat passes it
	 * to valueOf, which throws IllegalArgumentException for a non-blank name that matches no
	 * constant.
	 */
	private String incomingCallNumberFormat;
	private String prefix;
	private String lineprefix;
	private String deposit;
	private String numberPrefix;
	private boolean noscreening;
	private int maxConnections;
	/**
	 * "default" or "swisscom" (stored as localschema 0 or 1).
	 */
	private String isdnProvider = "default";
	private String numberformat;
	private CountryInformation countryInf;
	private boolean generated;
	/**
	 * Created with the bean and never replaced; the getters return these same objects, so changes
	 * made through them stay in the bean.
	 */
	private final ProviderBean providerBean = new ProviderBean();
	private final List<NumberBlockBean> numbers = new ArrayList<>();
	private final List<DeviceConfigBean> cards = new ArrayList<>();

	/**
	 * Decides the provider checks below; set through either setConType overload, never from
	 * zapataconf.
	 */
	private LineType conType = LineType.PROVIDER;
	/**
	 * Read only through resolveStartmode, which trims it.
	 */
	private String startmode = "";
	private boolean canDeposit;
	/**
	 * Null means no echo canceller, which getEchocancel reports as id 0.
	 */
	private EchoCancelation echocancelImpl;
	/**
	 * Used only as the fallback in getIncomingISDNCallNumberFormat when no format name is stored;
	 * these may stay null.
	 */
	private IncomingCallNumberFormat defaultPTMPincomingCallNumberFormat;
	private IncomingCallNumberFormat defaultPTPincomingCallNumberFormat;
	private String natPreselection;
	private String locPreselection;

	public int getLineconfigurationid() {
		return lineconfigurationid;
	}

	public void setLineconfigurationid(int lineconfigurationid) {
		this.lineconfigurationid = lineconfigurationid;
	}

	public String getWireName() {
		return wireName;
	}

	public void setWireName(String wireName) {
		this.wireName = wireName;
	}

	public String getZapataconf() {
		return zapataconf;
	}

	public void setZapataconf(String zapataconf) {
		this.zapataconf = zapataconf;
	}

	public int getCtrType() {
		return ctrType;
	}

	public void setCtrType(int ctrType) {
		this.ctrType = ctrType;
	}

	public String getLineconfOverride() {
		return lineconfOverride;
	}

	public void setLineconfOverride(String lineconfOverride) {
		this.lineconfOverride = lineconfOverride;
	}

	public boolean isUseLineconfOverrride() {
		return useLineconfOverrride;
	}

	public void setUseLineconfOverrride(boolean useLineconfOverrride) {
		this.useLineconfOverrride = useLineconfOverrride;
	}

	public String getIncomingCallNumberFormat() {
		return incomingCallNumberFormat;
	}

	public void setIncomingCallNumberFormat(String incomingCallNumberFormat) {
		this.incomingCallNumberFormat = incomingCallNumberFormat;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getLineprefix() {
		return lineprefix;
	}

	public void setLineprefix(String lineprefix) {
		this.lineprefix = lineprefix;
	}

	public String getDeposit() {
		return deposit;
	}

	public void setDeposit(String deposit) {
		this.deposit = deposit;
	}

	public String getNumberPrefix() {
		return numberPrefix;
	}

	public void setNumberPrefix(String numberPrefix) {
		this.numberPrefix = numberPrefix;
	}

	public boolean isNoscreening() {
		return noscreening;
	}

	public void setNoscreening(boolean noscreening) {
		this.noscreening = noscreening;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public String getIsdnProvider() {
		return isdnProvider;
	}

	public void setIsdnProvider(String isdnProvider) {
		this.isdnProvider = isdnProvider;
	}

	public String getNumberformat() {
		return numberformat;
	}

	public void setNumberformat(String numberformat) {
		this.numberformat = numberformat;
	}

	public CountryInformation getCountryInf() {
		return countryInf;
	}

	public void setCountryInf(CountryInformation countryInf) {
		this.countryInf = countryInf;
	}

	public boolean isGenerated() {
		return generated;
	}

	public void setGenerated(boolean generated) {
		this.generated = generated;
	}

	public ProviderBean getProviderBean() {
		return providerBean;
	}

	public List<NumberBlockBean> getNumbers() {
		return numbers;
	}

	public List<DeviceConfigBean> getCards() {
		return cards;
	}

	public void setStartmode(String startmode) {
		this.startmode = startmode;
	}

	public void setCanDeposit(boolean canDeposit) {
		this.canDeposit = canDeposit;
	}

	public void setEchocancelImpl(EchoCancelation echocancelImpl) {
		this.echocancelImpl = echocancelImpl;
	}

	public void setDefaultPTMPincomingCallNumberFormat(IncomingCallNumberFormat defaultPTMPincomingCallNumberFormat) {
		this.defaultPTMPincomingCallNumberFormat = defaultPTMPincomingCallNumberFormat;
	}

	public void setDefaultPTPincomingCallNumberFormat(IncomingCallNumberFormat defaultPTPincomingCallNumberFormat) {
		this.defaultPTPincomingCallNumberFormat = defaultPTPincomingCallNumberFormat;
	}

	public String getNatPreselection() {
		return natPreselection;
	}

	public String getLocPreselection() {
		return locPreselection;
	}

	/**
	 * Sets the type from the zapataconf of the line, see LineType.forZapataconf.
	 */
	public void setConType(String zapataconf) {
		// For example "NGN" gives NGNPROVIDER, and null gives DEVICE, because the equals checks in
		// forZapataconf are false for null.
		this.conType = LineType.forZapataconf(zapataconf);
	}

	public void setConType(LineType conType) {
		this.conType = conType;
	}

	/**
	 * True for SIP provider lines, federation lines included.
	 */
	public boolean isProviderType() {
		// NGNPROVIDER and DEVICE lines give false.
		return conType == LineType.PROVIDER || conType == LineType.FEDERATION;
	}

	public boolean isNGNProviderType() {
		return conType == LineType.NGNPROVIDER;
	}

	public void addNumber(NumberBlockBean number) {
		// Appends without checking for duplicates.
		numbers.add(number);
	}

	/**
	 * Null for lines that are no ISDN lines.
	 */
	public ConnectionType getConnectionType() {
		// ctrType 1 gives POINT_TO_POINT and 2 gives POINT_TO_MULTIPOINT; any other value, such as
		// the default 0, gives null.
		return ConnectionType.forId(ctrType);
	}

	/**
	 * The id of the echo canceller type, 0 (none) when none is set.
	 */
	public int getEchocancel() {
		return echocancelImpl == null ? 0 : echocancelImpl.getId();
	}

	public String resolveStartmode() {
		// Null becomes "" and " x " becomes "x".
		return StringUtils.trimToEmpty(startmode);
	}

	/**
	 * The stored incoming number format, or when none is stored the country default for the
	 * connection type. Null when neither is known.
	 */
	public IncomingCallNumberFormat getIncomingISDNCallNumberFormat() {
		if (StringUtils.isNotBlank(incomingCallNumberFormat)) {
			return IncomingCallNumberFormat.valueOf(incomingCallNumberFormat);
		}
		// Only ctrType 1 picks the point-to-point default; every other ctrType, including 0, where
		// getConnectionType is null, falls to the point-to-multipoint default.
		return getConnectionType() == ConnectionType.POINT_TO_POINT ? defaultPTPincomingCallNumberFormat : defaultPTMPincomingCallNumberFormat;
	}
}
