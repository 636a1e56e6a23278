/*
 * Chat connection data type that only changes the label key; cast passes input through unchanged,
 * as in ObjectType.
 */
package de.galvimex.starface.module.core.model.dataType;

/**
 * Datentyp für Chatverbindung.
 */
public class ChatConnectionType extends ObjectType
{
	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.chatConnection";
	}
}
