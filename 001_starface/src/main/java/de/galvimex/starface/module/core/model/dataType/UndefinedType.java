/*
 * Undefined-value data type that keeps ObjectType's pass-through cast and null initial value and
 * adds one literal for null.
 */
package de.galvimex.starface.module.core.model.dataType;

import java.util.HashMap;
import java.util.Map;

/**
 * Datentyp für undefinierte Werte, bietet das Literal null an.
 */
public class UndefinedType extends ObjectType
{
	public enum Literals
	{
		/**
		 * Display key BOTTOM; its value is the text "null" used where the literal is written out.
		 */
		BOTTOM("null");

		private final String value;

		Literals(final String value)
		{
			this.value = value;
		}

		public final String getValue()
		{
			return this.value;
		}
	}

	public UndefinedType()
	{
		// default Konstruktor
	}

	@Override
	public Map<Literals, String> getLiterals()
	{
		// A new map holding only the BOTTOM entry is built on each call.
		Map<UndefinedType.Literals, String> map = new HashMap<UndefinedType.Literals, String>();
		map.put(Literals.BOTTOM, Literals.BOTTOM.getValue());
		return map;
	}

	@Override
	public String getPropertyKey()
	{
		return "de.galvimex.starface.module.core.type.undef";
	}
}
