/*
 * Editable holder for one variable value and its by-reference flag. It keeps the values from
 * construction so hasVarValueChanged can detect edits; the two allow flags stay fixed after
 * construction.
 */
package de.galvimex.starface.module.designer.development.function.init;

import org.apache.commons.lang3.StringUtils;

public class VariableValueWrapper
{
	private final boolean _initRef;
	private boolean _reference;
	private final String _initVal;
	private String _value;
	private final boolean _valueByValueAllowed;
	private final boolean _valueByReferenceAllowed;

	public VariableValueWrapper(String value, boolean byReference, boolean byRefAllowed, boolean byValAllowed)
	{
		this._reference = byReference;
		this._initRef = byReference;
		this._value = value;
		this._initVal = value;

		this._valueByValueAllowed = byValAllowed;
		this._valueByReferenceAllowed = byRefAllowed;
	}

	public boolean hasVarValueChanged()
	{
		// Changed if the text differs null-safely or the reference flag flipped; e.g. initial "a"
		// by value, now "a" by reference, counts as changed.
		return !StringUtils.equals(_value, _initVal) || _reference != _initRef;
	}

	public boolean isNull()
	{
		// Null means reference mode with no referenced name, that is null or empty text; an empty
		// by-value string is not null.
		return StringUtils.isEmpty(_value) && _reference;
	}

	public boolean isReferenceAllowed()
	{
		return _valueByReferenceAllowed;
	}

	public boolean isValueAllowed()
	{
		return _valueByValueAllowed;
	}

	public boolean isReference()
	{
		return _reference;
	}

	public void setReference(boolean reference)
	{
		_reference = reference;
	}

	public String getValue()
	{
		return _value;
	}

	public void setValue(String value)
	{
		_value = value;
	}

	@Override
	public String toString()
	{
		// Reference values print as <x>, plain values as >x<; a null value prints as the text
		// null.
		StringBuilder sb = new StringBuilder();

		if (_reference)
			sb.append("<");
		else
			sb.append(">");

		sb.append(_value);

		if (_reference)
			sb.append(">");
		else
			sb.append("<");

		return sb.toString();
	}
}
