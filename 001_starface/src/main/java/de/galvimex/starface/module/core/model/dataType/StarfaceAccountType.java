/*
 * Account data type that only changes the label key; number casting comes from StarfaceDBKeyType.
 */
package de.galvimex.starface.module.core.model.dataType;

public class StarfaceAccountType extends StarfaceDBKeyType
{
	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.starfaceAccount";
	}
}
