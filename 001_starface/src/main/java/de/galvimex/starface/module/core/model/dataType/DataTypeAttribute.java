package de.galvimex.starface.module.core.model.dataType;

public enum DataTypeAttribute
{
	/**
	 * Wenn dieses Attribut gesetzt ist, dann darf der Wert vom Datentyp
	 * nicht geklont oder anderweitig dupliziert werden.
	 * Alle Datenträger, denen ein Wert dieses Datentyp zugewiesen wird,
	 * greifen also auf den gleichen Wert zu.
	 */
	CloneRestricted,

	/**
	 * Set on the list, map, stream, connection and call types.
	 */
	NotMultithreadSafe

}
