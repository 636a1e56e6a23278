package de.galvimex.starface.persistence.databean.config.line;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Configuration of one line card, including its slot maps and its list of slot allocations. clone
 * relies on Java serialization, so every field type must stay Serializable.
 */
public class DeviceConfigBean implements Serializable, Cloneable {
    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both id and listingPosition stay at -1 until they are set. listingPosition takes part in
     * equals and isSameDevice.
     */
    private int               id                 = -1;
    private String            zapataconfText     = "";
    private int               devicebuildinId;
    private int               listingPosition    = -1;
    /**
     * Defaults to PCI. It is compared in equals and in isSameDevice.
     */
    private DeviceBusType     busType            = DeviceBusType.PCI;
    private int               devicevendorid;
    private String            vendorcardid       = "";
    private String            vendorname         = "";
    private String            cardname           = "---";
    private String            carddriver         = "";
    private String            cardsignature      = "";
    private int               channelCount;
    private String            cardType           = "";
    private int               slotNumber;                                  // den physikalischen Slot der Linecard angeben
    private boolean           active             = true;
    private boolean           hardjumpered;                                // die Voreinstellung der LineCard wurde manipuliert
    private int               relativePosition;
    private boolean           cablePlugged       = true;

    /**
     * These package-private fields can be changed directly from the same package, bypassing the
     * setters.
     */
    boolean                   newdevice;                                   // gibt an ob es sich um eine neue Linecard handelt

    private String            defaultconfig      = "";

    HashMap<Integer, String> jumpered       = new HashMap<>(); // int = stepKey : String = stepValue

    HashMap<Integer, Integer> linkedSlots    = new HashMap<>(); // von->nach

    // false = frei, true = belegt
    HashMap<Integer, Boolean> usedSlots      = new HashMap<>();

    /**
     * The order of entries matters, because equals compares this list element by element using
     * AllocationBean.equals.
     */
    ArrayList<AllocationBean> allocation     = new ArrayList<>();

    private String            order              = "";

    // Ein komplett leerer String bedeutet kein IP Port
    private String            ip                 = "";
    private String            serialid           = "";

    // Modulid
    private int               modulidoncard      = 1;
    private String            busslot            = "";


    /**
     * Die Compatibilitygroup ist eine Id welche Karten kompatibel zueinander macht.
     *
     */
    protected Integer         compabilitygroupid = 0;
    /**
     * The accessors are named hasHardwareEC and hasSoftwareEC. JavaBeans introspection only
     * recognises "get" and "is" read methods, so it will not report these properties as readable.
     */
    protected boolean         hardwareec;
    protected boolean         softwareec         = true;


    @Override
    public boolean equals(Object obj) {
        // Compares the card identity fields with null-safe string equality, then devicebuildinId,
        // busType and listingPosition, then the slot maps and the allocation list. id, slotNumber,
        // active, ip, serialid and the other settings are ignored. A null argument gives false.
        if (!(obj instanceof DeviceConfigBean)) {
            return false;
        }
        DeviceConfigBean cb = (DeviceConfigBean) obj;
        if (!StringUtils.equals(vendorcardid, cb.vendorcardid)) {
            return false;
        }
        if (!StringUtils.equals(vendorname, cb.vendorname)) {
            return false;
        }
        if (!StringUtils.equals(cardname, cb.cardname)) {
            return false;
        }
        if (this.devicebuildinId != cb.devicebuildinId) {
            return false;
        }
        if (this.busType != cb.busType) {
            return false;
        }
        if (this.listingPosition != cb.listingPosition) {
            return false;
        }
        if (!this.linkedSlots.equals(cb.linkedSlots)) {
            return false;
        }
        if (!this.usedSlots.equals(cb.usedSlots)) {
            return false;
        }
        // Slots are matched on id and lineconfigurationid only. A change to a slot's state or mode
        // alone does not make two devices unequal.
        if (!this.allocation.equals(cb.allocation)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(vendorcardid, vendorname, cardname, devicebuildinId, busType, listingPosition,
                linkedSlots, usedSlots);
    }

    @Override
    public Object clone() {
        // Makes a deep copy by serializing and deserializing the bean. The maps and the
        // AllocationBean entries are copied too, so changing the clone never touches the original.
        // super.clone is not used.
        return SerializationUtils.clone(this);
    }

    /**
     * @return the carddriver
     */
    public String getCarddriver() {
        return this.carddriver;
    }

    /**
     * @param carddriver the carddriver to set
     */
    public void setCarddriver(String carddriver) {
        this.carddriver = carddriver;
    }

    /**
     * @return the cardname
     */
    public String getCardname() {
        return this.cardname;
    }

    /**
     * @param cardname the cardname to set
     */
    public void setCardname(String cardname) {
        this.cardname = cardname;
    }

    /**
     * @return the cardsignature
     */
    public String getCardsignature() {
        return this.cardsignature;
    }

    /**
     * @param cardsignature the cardsignature to set
     */
    public void setCardsignature(String cardsignature) {
        this.cardsignature = cardsignature;
    }

    /**
     * Die Build-In ID des Hardwaredevices
     *
     * @return the devicebuildinid
     */
    public int getDevicebuildinId() {
        return this.devicebuildinId;
    }

    /**
     * Die Build-In ID des Hardwaredevices
     *
     * @param devicebuildinid the devicebuildinid to set
     */
    public void setDevicebuildinId(int devicebuildinid) {
        this.devicebuildinId = devicebuildinid;
    }

    /**
     * @return the vendorcardid
     */
    public String getVendorcardid() {
        return this.vendorcardid;
    }

    /**
     * @param vendorcardid the vendorcardid to set
     */
    public void setVendorcardid(String vendorcardid) {
        this.vendorcardid = vendorcardid;
    }

    /**
     * @return the vendorname
     */
    public String getVendorname() {
        return this.vendorname;
    }

    /**
     * @param vendorname the vendorname to set
     */
    public void setVendorname(String vendorname) {
        this.vendorname = vendorname;
    }

    /**
     * @return the zapataconfText
     */
    public String getZapataconfText() {
        return this.zapataconfText;
    }

    /**
     * @param zapataconfText the zapataconfText to set
     */
    public void setZapataconfText(String zapataconfText) {
        this.zapataconfText = zapataconfText;
    }

    /**
     * @return the active
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * @param active the active to set
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * @return the hardjumpered
     */
    public boolean isHardjumpered() {
        return this.hardjumpered;
    }

    /**
     * @param hardjumpered the hardjumpered to set
     */
    public void setHardjumpered(boolean hardjumpered) {
        this.hardjumpered = hardjumpered;
    }

    /**
     * @return the jumpered
     */
    public HashMap<Integer, String> getJumpered() {
        // Returns the live map, not a copy, so changes made by the caller change this bean. The
        // other map and list getters behave the same way.
        return this.jumpered;
    }

    /**
     * @param jumpered the jumpered to set
     */
    public void setJumpered(HashMap<Integer, String> jumpered) {
        // Stores the given reference as is, so the caller and the bean share the map afterwards.
        this.jumpered = jumpered;
    }

    /**
     * @return the linkedSlots
     */
    public HashMap<Integer, Integer> getLinkedSlots() {
        return this.linkedSlots;
    }

    /**
     * @param linkedSlots the linkedSlots to set
     */
    public void setLinkedSlots(HashMap<Integer, Integer> linkedSlots) {
        this.linkedSlots = linkedSlots;
    }

    /**
     * @return the newdevice
     */
    public boolean isNewdevice() {
        return this.newdevice;
    }

    /**
     * @param newdevice the newdevice to set
     */
    public void setNewdevice(boolean newdevice) {
        this.newdevice = newdevice;
    }

    /**
     * @return the usedSlots
     */
    public HashMap<Integer, Boolean> getUsedSlots() {
        return this.usedSlots;
    }

    /**
     * @param usedSlots the usedSlots to set
     */
    public void setUsedSlots(HashMap<Integer, Boolean> usedSlots) {
        this.usedSlots = usedSlots;
    }

    /**
     * @return the id
     */
    public int getId() {
        return this.id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the slotNumber
     */
    public int getSlotNumber() {
        return this.slotNumber;
    }

    /**
     * @param slotNumber the slotNumber to set
     */
    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    /**
     * @return the allocation
     */
    public ArrayList<AllocationBean> getAllocation() {
        return this.allocation;
    }

    /**
     * @param allocation the allocation to set
     */
    public void setAllocation(ArrayList<AllocationBean> allocation) {
        this.allocation = allocation;
    }

    /**
     * Appends to the end of the list. Duplicate slot ids are not rejected.
     */
    public void addAllocation(AllocationBean value) {
        this.allocation.add(value);
    }

    @Override
    public String toString() {
        // Prints only the id, names, slot number, jumper map and each allocation. Other fields are
        // left out.
        StringBuilder str = new StringBuilder("\n+--------------------------------------------");
        str.append("\nID:").append(this.id).append("\n");
        str.append("CARDNAME:").append(getCardname()).append("\n");
        str.append("VENDORNAME:").append(getVendorname()).append("\n");
        str.append("SLOTNUMBER:").append(getSlotNumber()).append("\n");
        str.append("JUMPERED:").append(getJumpered()).append("\n");
        for (AllocationBean b : this.getAllocation()) {
            str.append("+----Allocation----\n");
            str.append(b.toString());
        }
        str.append("+--------------------------------------------\n");
        return str.toString();
    }


    /**
     * @return the devicevendorid
     */
    public int getDevicevendorid() {
        return this.devicevendorid;
    }


    /**
     * @param devicevendorid the devicevendorid to set
     */
    public void setDevicevendorid(int devicevendorid) {
        this.devicevendorid = devicevendorid;
    }


    /**
     * @return the cardType
     */
    public String getCardType() {
        return this.cardType;
    }


    /**
     * @param cardType the cardType to set
     */
    public void setCardType(String cardType) {
        this.cardType = cardType;
    }


    /**
     * @return the channelCount
     */
    public int getChannelCount() {
        return this.channelCount;
    }


    /**
     * @param channelCount the channelCount to set
     */
    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }


    /**
     * @return the order
     */
    public String getOrder() {
        return this.order;
    }


    /**
     * @param order the order to set
     */
    public void setOrder(String order) {
        this.order = order;
    }


    /**
     * @return the relativePosition
     */
    public int getRelativePosition() {
        return this.relativePosition;
    }


    /**
     * @param relativePosition the relativePosition to set
     */
    public void setRelativePosition(int relativePosition) {
        this.relativePosition = relativePosition;
    }


    /**
     * @return the defaultconfig
     */
    public String getDefaultconfig() {
        return this.defaultconfig;
    }


    /**
     * @param defaultconfig the defaultconfig to set
     */
    public void setDefaultconfig(String defaultconfig) {
        this.defaultconfig = defaultconfig;
    }


    /**
     * @return true if the cable is plugged
     */
    public boolean isCablePlugged() {
        return this.cablePlugged;
    }


    /**
     * @param cablePlugged the cablePlugged to set
     */
    public void setCablePlugged(boolean cablePlugged) {
        this.cablePlugged = cablePlugged;
    }


    /**
     * @return the ip
     */
    public String getIp() {
        return this.ip;
    }


    /**
     * @param ip the ip to set
     */
    public void setIp(String ip) {
        this.ip = ip;
    }


    /**
     * @return the serialid
     */
    public String getSerialid() {
        return this.serialid;
    }


    /**
     * @param serialid the serialid to set
     */
    public void setSerialid(String serialid) {
        this.serialid = serialid;
    }


    public int getModulidoncard() {
        return this.modulidoncard;
    }


    public void setModulidoncard(int modulidoncard) {
        this.modulidoncard = modulidoncard;
    }


    public Integer getCompabilitygroupid() {
        return this.compabilitygroupid;
    }

    public void setCompabilitygroupid(Integer compabilitygroupid) {
        this.compabilitygroupid = compabilitygroupid;
    }

    public boolean isConfigured(int lineconfigurationid) {
        // True if any slot is assigned to the given line configuration. Passing -1 asks whether
        // any free slot exists. An empty allocation list gives false.
        return this.allocation.stream().anyMatch(slot -> slot.getLineconfigurationid() == lineconfigurationid);
    }

    /**
     * @return the hardwareec
     */
    public boolean hasHardwareEC() {
        return this.hardwareec;
    }

    /**
     * @param hardwareec the hardwareec to set
     */
    public void setHardwareEC(boolean hardwareec) {
        this.hardwareec = hardwareec;
    }


    /**
     * A looser match than equals: only vendorcardid, listingPosition and busType are compared.
     * Names, slots and allocations may differ. The argument must not be null, because its fields
     * are read directly.
     */
    public boolean isSameDevice(DeviceConfigBean deviceConfigBean) {
        return StringUtils.equals(vendorcardid, deviceConfigBean.vendorcardid)
                && this.listingPosition == deviceConfigBean.listingPosition
                && this.busType == deviceConfigBean.busType;
    }

    /**
     * Copies the selected slot's lineconfigurationid onto every slot here with the same id. The
     * slots are changed in place and returned. For example, with slots of id 1, 2 and 3 and a
     * selected slot of id 2 with configuration 7, slot 2 gets 7 and is the only entry returned. If
     * no id matches, nothing changes and the list is empty. State, mode and the flags are not
     * copied.
     */
    public List<AllocationBean> overrideAllocations(AllocationBean selectedSlot) {
        List<AllocationBean> entries = new ArrayList<>();
        for (AllocationBean entry : allocation) {
            if (entry.getId() == selectedSlot.getId()) {
                entry.setLineconfigurationid(selectedSlot.getLineconfigurationid());
                entries.add(entry);
            }
        }

        return entries;
    }


    public int getListingPosition() {
        return this.listingPosition;
    }


    public void setListingPosition(int listingPosition) {
        this.listingPosition = listingPosition;
    }


    public DeviceBusType getBusType() {
        return this.busType;
    }


    public void setBusType(DeviceBusType busType) {
        this.busType = busType;
    }


    public String getBusslot() {
        return this.busslot;
    }


    public void setBusslot(String busslot) {
        this.busslot = busslot;
    }


    /**
     * @return the softwareec
     */
    public boolean hasSoftwareEC() {
        return this.softwareec;
    }


    /**
     * @param softwareec the softwareec to set
     */
    public void setSoftwareEC(boolean softwareec) {
        this.softwareec = softwareec;
    }
}
