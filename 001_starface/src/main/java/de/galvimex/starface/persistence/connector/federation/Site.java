package de.galvimex.starface.persistence.connector.federation;

import de.galvimex.starface.persistence.databean.core.NumberBlockBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A federation site (row of site): a PBX reachable under host, with its number blocks and the
 * prefix its internal numbers are dialled with.
 */
public class Site implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid;
	private String name;
	private String host;
	private String prefix;
	private String exitcode;
	private String countrycode;
	private String areacode;
	private List<ExternalNumberBlock> externalNumbers = new ArrayList<>();
	private List<NumberBlock> internalNumbers = new ArrayList<>();

	/**
	 * Converts the internal number blocks of the line configuration. A range block becomes the
	 * range from trunk number plus start to trunk number plus end, any other block the single trunk
	 * number.
	 */
	public static List<NumberBlock> convertInternalNumbers(List<NumberBlockBean> blocks) {
		List<NumberBlock> ret = new ArrayList<>();
		for (NumberBlockBean block : blocks) {
			String trunk = StringUtils.defaultString(block.getTrunkNumber());
			if (block.isBlockNumberType()) {
				ret.add(new NumberBlock(trunk + block.getNumbersFrom(), trunk + block.getNumbersTo(), null));
			} else {
				ret.add(new NumberBlock(null, null, trunk));
			}
		}
		return ret;
	}

	/**
	 * The name used for the site's line, provider and SIP account: the trimmed site name with
	 * spaces replaced by underscores, e.g. "Site Berlin" gives "Site_Berlin".
	 */
	public String getPreparedName4Line() {
		return StringUtils.replace(StringUtils.trimToEmpty(name), " ", "_");
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getExitcode() {
		return exitcode;
	}

	public void setExitcode(String exitcode) {
		this.exitcode = exitcode;
	}

	public String getCountrycode() {
		return countrycode;
	}

	public void setCountrycode(String countrycode) {
		this.countrycode = countrycode;
	}

	public String getAreacode() {
		return areacode;
	}

	public void setAreacode(String areacode) {
		this.areacode = areacode;
	}

	public List<ExternalNumberBlock> getExternalNumbers() {
		return externalNumbers;
	}

	public void setExternalNumbers(List<ExternalNumberBlock> externalNumbers) {
		this.externalNumbers = externalNumbers;
	}

	public List<NumberBlock> getInternalNumbers() {
		return internalNumbers;
	}

	public void setInternalNumbers(List<NumberBlock> internalNumbers) {
		this.internalNumbers = internalNumbers;
	}
}
