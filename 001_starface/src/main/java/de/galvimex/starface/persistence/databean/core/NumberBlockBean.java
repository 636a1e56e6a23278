package de.galvimex.starface.persistence.databean.core;

import de.galvimex.starface.helpers.KeyList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Java Bean zur Abbildung einer Nummer oder eines zusammenhaengenden
 * Nummernblockes.
 */
public class NumberBlockBean implements Serializable, Cloneable, KeyList.KeyFilter<Integer> {
	private static final long serialVersionUID = 1L;
	/**
	 * Datenbank Id.
	 */
	private int id = -1;

	/**
	 * Typen der NumberblockBean. Value ist die Typ-Id.
	 */
	public enum NumberblockType {
		/**
		 * Nur eine Nummer.
		 */
		SINGLE_NUMBER(1),
		/**
		 * Block von Nummern.
		 */
		NUMBERBLOCK(2);

		// ##########################
		// MEMBERS
		// ##########################

		/**
		 * Typ-Id.
		 */
		private int typeId;

		// ##########################
		// CONSTRUCTOR
		// ##########################
		private NumberblockType(int typeId) {
			this.typeId = typeId;
		}

		// ##########################
		// GETTER
		// ##########################
		/**
		 * @return Typ-Id.
		 */
		public int getTypeId() {
			return typeId;
		}

		/**
		 * 
		 * @param typeId Id des NumberblockTyps.
		 * @return NumberblockType fuer die uebergebene Id oder <code>null</code>.
		 */
		public static NumberblockType getTypeForId(int typeId) {
			// A linear scan over the two constants. An unknown id yields null rather than an
			// exception.
			for (NumberblockType type : NumberblockType.values()) {
				if (type.getTypeId() == typeId) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * Zugehöriger Nummerntyp der NumberBlockBean.
	 */
	private NumberblockType numberBlockType = NumberblockType.SINGLE_NUMBER;

	/**
	 * Exitcode der Nummer.
	 */
	private String exitcode = StringUtils.EMPTY;

	/**
	 * Laendervorwahl der Nummer.
	 */
	private String countrycode = StringUtils.EMPTY;

	/**
	 * Ortsvorwahl der Nummer.
	 */
	private String localareacode = StringUtils.EMPTY;

	/**
	 * Zugehoerige Trunknummer des Blocks oder der Einzelnummer ohne Exitcode.
	 */
	private String trunkNumber = StringUtils.EMPTY;

	/**
	 * Die von der Nummer des Blocks voranstehende Zahlenfolge bzw. Einzelnummer.
	 */
	private String numbersFrom = StringUtils.EMPTY;

	/**
	 * Die von der Nummer des Blocks bis zu dieser inkl. endenden Zahlenfolge bzw. Einzelnummer.
	 */
	private String numbersTo = StringUtils.EMPTY;

	/**
	 * flag of a generated numberblock.
	 */
	private boolean generated;

	/**
	 * Zugehörige Blockgröße des Blocks.
	 */
	private int blockSize;

	/**
	 * Line configuration id. Id of line configuration in phone system.
	 */
	private int lineConfigurationId = -1;
	
	
	/**
	 * indicates whether the PhoneNumberBean has been moved to another PhoneLine or not
	 */
	private boolean movedToOtherLine = false;

	/**
	 * Liste aller aktuell zugeordneten Nummerobjekte.
	 */
	private List<PhoneNumberBeanLite> containedNumbers = new ArrayList<PhoneNumberBeanLite>();
	
	/**
	 * Gibt die Liste aller Nummerobjekte zurück.
	 * 
	 * @return Liste aller Nummerobjekte.
	 * 
	 */
	public List<PhoneNumberBeanLite> getContainedNumbers() {
		// Returns the live list, and the setter stores the given reference, so changes through
		// either side affect this bean.
		return containedNumbers;
	}

	/**
	 * Default Konstruktor.
	 * 
	 */
	public NumberBlockBean() {
	}

	/**
	 * Konstruktor mit Datenbank Id.
	 * 
	 * @param id Datenbank Id.
	 */
	public NumberBlockBean(int id) {
		this.id = id;
	}

	/**
	 * @param containedNumbers the containedNumbers to set
	 */
	public void setContainedNumbers(List<PhoneNumberBeanLite> containedNumbers) {
		this.containedNumbers = containedNumbers;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NumberBlockBean)) {
			return false;
		}
		// Two beans are equal only if their database ids also match, so beans with identical
		// fields but different ids differ. Two beans that still hold the default id of -1 are
		// compared by their fields alone. blockSize, lineConfigurationId and movedToOtherLine
		// never take part in this comparison.
		NumberBlockBean t = (NumberBlockBean) obj;
		if (!StringUtils.equals(exitcode, t.exitcode)) {
			return false;
		}
		if (!StringUtils.equals(countrycode, t.countrycode)) {
			return false;
		}
		if (!StringUtils.equals(localareacode, t.localareacode)) {
			return false;
		}
		if (!StringUtils.equals(trunkNumber, t.trunkNumber)) {
			return false;
		}
		if (!StringUtils.equals(numbersFrom, t.numbersFrom)) {
			return false;
		}
		if (!StringUtils.equals(numbersTo, t.numbersTo)) {
			return false;
		}
		if (numberBlockType != t.numberBlockType) {
			return false;
		}
		if (id != t.id) {
			return false;
		}
		if (generated != t.generated) {
			return false;
		}
		// The list comparison is order-sensitive and uses the elements' own equals, so the same
		// numbers in another order make the beans unequal.
		if (containedNumbers == null) {
			return t.containedNumbers == null;
		} else {
			return containedNumbers.equals(t.containedNumbers);
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return Objects.hash(exitcode, countrycode, localareacode, trunkNumber, numbersFrom, numbersTo,
				numberBlockType, id, generated, containedNumbers);
	}

	/**
	 * Die Nummern des Blocks und das generated-Flag werden hier NICHT beruecksichtigt.
	 * 
	 * @param obj Das Objekt, welches zum Vergleich herangezogen wird.
	 * @return <code>true</code>, wenn alle Felder bis auf Nummernliste und generated-Flag gleich
	 *         sind, sonst <code>false</code>.
	 */
	public boolean equalsBase(Object obj) {
		if (obj == null) {
			return false;
		}
		NumberBlockBean t = (NumberBlockBean) obj;
		if (!StringUtils.equals(exitcode, t.exitcode)) {
			return false;
		}
		if (!StringUtils.equals(countrycode, t.countrycode)) {
			return false;
		}
		if (!StringUtils.equals(localareacode, t.localareacode)) {
			return false;
		}
		if (!StringUtils.equals(trunkNumber, t.trunkNumber)) {
			return false;
		}
		if (!StringUtils.equals(numbersFrom, t.numbersFrom)) {
			return false;
		}
		if (!StringUtils.equals(numbersTo, t.numbersTo)) {
			return false;
		}
		if (numberBlockType != t.numberBlockType) {
			return false;
		}
		if (id != t.id) {
			return false;
		}
		return true;
	}

	/**
	 * Compares 2 number blocks based on the block type and the assigned numbers only.
	 * 
	 * @param obj Source to compare.
	 * @return <code>true</code> if both are equal, otherwise <code>false</code>.
	 */
	public boolean equalsNumbers(Object obj) {
		if (obj == null) {
			return false;
		}
		NumberBlockBean t = (NumberBlockBean) obj;
		if (numberBlockType != t.numberBlockType) {
			return false;
		}
		if (containedNumbers == null) {
			return t.containedNumbers == null;
		} else {
			return containedNumbers.equals(t.containedNumbers);
		}
	}

	/**
	 * @return Liste aller Nummernerweiterungen, die sich aus den Nummernbloecken ergeben
	 */
	public Set<String> getExtentions() {
		// For a block, every value from numbersFrom to numbersTo is appended to the trunk number.
		// For example, trunk "4930" with range "10" to "12" gives "493010", "493011" and "493012".
		// Leading zeros of the range are lost because the bounds are appended as parsed numbers.
		Set<String> extensions = new HashSet<>();
		if (getNumberBlockType() == NumberblockType.NUMBERBLOCK) {
			Long startNumber = parseBound(getNumbersFrom());
			Long endNumber = parseBound(getNumbersTo());
			// Only a null or empty bound skips the loop. Text that cannot be parsed is not caught
			// here. If to is below from, the result is an empty set.
			if (startNumber != null && endNumber != null) {
				String trunkNumber = getTrunkNumber();
				for (long number = startNumber; number <= endNumber; number++) {
					String phoneNumber = trunkNumber + number;
					extensions.add(phoneNumber);
				}
			}
		} else {
			// A single number, or a null type, contributes only the trunk number itself.
			extensions.add(getTrunkNumber());
		}
		return extensions;
	}

	/**
	 * @return startnumber
	 */
	public String getNumbersFrom() {
		return numbersFrom;
	}

	/**
	 * Calculates the size of the number block.
	 * 
	 * @return Size of the number block, or <code>0</code> when no range is defined.
	 */
	public long getNumberRange() {
		// The range counts both ends. For example, "100" to "109" gives 10.
		Long from = parseBound(numbersFrom);
		Long to = parseBound(numbersTo);
		if (from != null && to != null) {
			return to - from + 1;
		}
		return 0;
	}

	private static Long parseBound(String value) {
		return StringUtils.isEmpty(value) ? null : Long.valueOf(value);
	}

	/**
	 * Checks if the given number is part of this numberblock.
	 * 
	 * @param number Number to clarify.
	 * @return <code>true</code> if the number is part of the block, otherwise <code>false</code>.
	 */
	public boolean isNumberInRange(long number) {
		// A single number is never reported as in range, even if it equals the trunk number. For a
		// block, empty or non-numeric bounds make Long.parseLong throw.
		if (isBlockNumberType()) {
			long from = getNumberFromAsLong();
			long to = getNumberToAsLong();
			return from <= number && to >= number;
		}
		return false;
	}

	/**
	 * @return Returns the numberFromLong.
	 */
	public long getNumberFromAsLong() {
		return Long.parseLong(numbersFrom);
	}

	/**
	 * @return Returns the numberToLong.
	 */
	public long getNumberToAsLong() {
		return Long.parseLong(numbersTo);
	}

	/**
	 * @return Returns the trunk number as long.
	 */
	public long getTrunkNumberAsLong() {
		return Long.parseLong(trunkNumber);
	}

	/**
	 * @param v set numbersFrom
	 */
	public void setNumbersFrom(String v) {
		this.numbersFrom = v;
	}

	/**
	 * @return endnumber
	 */
	public String getNumbersTo() {
		return numbersTo;
	}

	/**
	 * @param v set numbersTo
	 */
	public void setNumbersTo(String v) {
		this.numbersTo = v;
	}

	/**
	 * @return trunknumber
	 */
	public String getTrunkNumber() {
		return trunkNumber;
	}

	/**
	 * @param v set trunkNumber
	 */
	public void setTrunkNumber(String v) {
		this.trunkNumber = v;
	}

	/**
	 * @return Returns the type of the Numberblock.
	 */
	public NumberblockType getNumberBlockType() {
		return numberBlockType;
	}

	public boolean isSingleNumberType() {
		return numberBlockType == NumberblockType.SINGLE_NUMBER;
	}

	public boolean isBlockNumberType() {
		return numberBlockType == NumberblockType.NUMBERBLOCK;
	}

	/**
	 * @param v set the type of the Numberblock.
	 */
	public void setNumberBlockType(NumberblockType v) {
		this.numberBlockType = v;
	}

	/**
	 * Setzt den Nummerntyp anhand seiner Typ-Id.
	 * 
	 * @param id Id des Nummerntyps.
	 * @see NumberblockType#getTypeForId(int)
	 */
	public void setNumberBlockTypeId(int id) {
		// An id that matches no enum constant stores null. Afterwards neither isSingleNumberType
		// nor isBlockNumberType holds, and getNumberBlockTypeId has no type to read.
		setNumberBlockType(NumberblockType.getTypeForId(id));
	}

	/**
	 * Gibt die Id des Nummertyps zurück.
	 * 
	 * @return id of the Numberblock type.
	 */
	public int getNumberBlockTypeId() {
		return numberBlockType.getTypeId();
	}

	/**
	 * @return the countrycode
	 */
	public String getCountrycode() {
		return countrycode;
	}

	/**
	 * Sets the country code.
	 * 
	 * @param countrycode the countrycode to set
	 */
	public void setCountrycode(String countrycode) {
		this.countrycode = countrycode;
	}

	/**
	 * @return the localareacode
	 */
	public String getLocalareacode() {
		return localareacode;
	}

	/**
	 * Sets the local area code.
	 * 
	 * @param localareacode Local area code to set.
	 */
	public void setLocalareacode(String localareacode) {
		this.localareacode = localareacode;
	}

	/**
	 * Liefert eine Kopie des Objekts.
	 * 
	 * @return Kopie des Objekts.
	 * 
	 */
	@Override
	public NumberBlockBean clone() {
		// Tiefe Kopie per Serialisierung
		return SerializationUtils.clone(this);
	}

	/**
	 * Gibt die Datenbank Id zurück.
	 * 
	 * @return Die Datenbank Id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Setzt die Datenbank Id.
	 * 
	 * @param id Datenbank Id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Checks if it is a generated number block.
	 * 
	 * @return <code>true</code> if the number block is generated, otherwise
	 *         <code>false</code>.
	 */
	public boolean isGenerated() {
		return generated;
	}

	/**
	 * Sets the generated flag of the number block.
	 * 
	 * @param v <code>true</code> if the number block is generated.
	 */
	public void setGenerated(boolean v) {
		this.generated = v;
	}

	/**
	 * @return The size of the number block.
	 */
	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Sets the size of the number block.
	 * 
	 * @param v New size of the block.
	 */
	public void setBlockSize(int v) {
		this.blockSize = v;
	}

	/**
	 * Checks if the stored number configuration is correct.
	 * 
	 * @return <code>true</code> if it is inconsistent, otherwise <code>false</code>
	 */
	public boolean isNumberInconsistent() {
		// Without an explicit blockSize of 0, the size is the stated one. With 0, the number of
		// contained numbers is used instead, and that count must match the range.
		if (isBlockNumberType()) {
			int size = blockSize;
			if (blockSize == 0 && containedNumbers != null) {
				size = containedNumbers.size();
			}
			return getNumberRange() != size;
		} else if (isSingleNumberType()) {
			// A single number is consistent only with blockSize exactly 1, so the default of 0
			// counts as inconsistent.
			return getBlockSize() != 1;
		}
		// Reached only when the type is null, for example after setNumberBlockTypeId with an
		// unknown id.
		return true;
	}

	/**
	 * @return Returns the id of the line configuration in phone system.
	 */
	public int getLineConfigurationId() {
		return lineConfigurationId;
	}

	/**
	 * @param lineConfigurationId Sets the id of the line configuration in phone system.
	 */
	public void setLineConfigurationId(int lineConfigurationId) {
		this.lineConfigurationId = lineConfigurationId;
	}

	/**
	 * Liefert einen lesbaren String fuer diese Nummer.
	 * 
	 * @return Fuehrt alle Teile der Nummer auf ohne uebergreifende Auswertung (z.B. Pruefung der
	 *         Nummernblockrange).
	 */
	@Override
	public String toString() {
		StringBuffer ret = new StringBuffer();
		// Blank parts are skipped. The range is shown only when both bounds are set.
		if (StringUtils.isNotBlank(exitcode)) {
			ret.append(exitcode);
		}
		if (StringUtils.isNotBlank(countrycode)) {
			ret.append(countrycode);
		}
		if (StringUtils.isNotBlank(localareacode)) {
			ret.append(localareacode);
		}
		if (StringUtils.isNotBlank(trunkNumber)) {
			ret.append(trunkNumber);
		}
		if (StringUtils.isNotBlank(numbersFrom) && StringUtils.isNotBlank(numbersTo)) {
			ret.append(" ");
			ret.append(numbersFrom);
			ret.append(" - ");
			ret.append(numbersTo);
		}
		return ret.toString();
	}

	/**
	 * Fill up the range to internal numbers.
	 * 
	 * @return All numbers from start to end number, or an empty list if the range can't be parsed.
	 */
	public List<Integer> getInternalNumberList() {
		// Any parse error, including bounds outside the int range, is swallowed and yields an
		// empty list. With an empty list, getNumberAsList returns no entries for a block.
		List<Integer> list = new ArrayList<>();
		try {
			int from = Integer.parseInt(getNumbersFrom());
			int end = Integer.parseInt(getNumbersTo());
			for (int number = from; number <= end; number++) {
				list.add(number);
			}
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * The database id serves as the key, so all unsaved beans share the key -1.
	 */
	@Override
	public Integer getKey() {
		return id;
	}

	/**
	 * @return the number as a list.
	 */
	public List<String> getNumberAsList() {
		List<String> list = new ArrayList<>();
		if (isSingleNumberType()) {
			// Parts are joined without separators. For a block, each range value is appended after
			// the trunk number.
			list.add(exitcode + countrycode + localareacode + trunkNumber);
		} else {
			for (Integer range : getInternalNumberList()) {
				list.add(exitcode + countrycode + localareacode + trunkNumber + range);
			}
		}
		return list;
	}

	/**
	 * @return the exitcode
	 */
	public String getExitcode() {
		return exitcode;
	}

	/**
	 * @param exitcode the exitcode to set
	 */
	public void setExitcode(String exitcode) {
		this.exitcode = exitcode;
	}

	/**
	 * @return the movedToOtherLine
	 */
	public boolean isMovedToOtherLine() {
		return movedToOtherLine;
	}

	/**
	 * @param movedToOtherLine the movedToOtherLine to set
	 */
	public void setMovedToOtherLine(boolean movedToOtherLine) {
		this.movedToOtherLine = movedToOtherLine;
	}
	
}
