package de.galvimex.starface.persistence.databean.config.line;

/**
 * The bus a card is attached to. DeviceConfigBean compares it by identity in equals and in
 * isSameDevice, and defaults to PCI.
 */
public enum DeviceBusType {

    /** Peripheral Component Interconnect */
    PCI,
    /** Universal Serial Bus */
    USB;
}
