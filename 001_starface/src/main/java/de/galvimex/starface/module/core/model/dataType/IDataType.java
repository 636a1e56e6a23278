package de.galvimex.starface.module.core.model.dataType;

import java.util.Map;
import java.util.Set;

/**
 * A variable's data type: how values are converted, whether a value may go to another type
 * (isCastAllowed), the initial value, designer classes and literals.
 */
public interface IDataType
{
	// todo: welche Methoden sind wirklich nötig, speziell die textuellen Anteile
	boolean isCastAllowed(IDataType targetType);

	/**
	 * Konvertiert den übergebenen Wert in den Datentyp.
	 * @param input Übergebener Wert
	 * @return wert in der Zielvariable ablegen.
	 */
	Object cast(Object input);

	/**
	 * Liefert den Wert, der als initialwert für den Datenträger verwendet werden soll, der mit diesem Datentyp definiert wird.
	 * @return Initialwert
	 */
	String getValueByValueInitValue();

	/**
	 * Liefert die Java-Klassen, die laut diesem Datentyp im Designer verwendet werden können.
	 * @return Eine Menge von Klassen
	 */
	Set<Class<?>> getRuntimeClasses();

	/**
	 * Liefert mehrere spezielle Werte für diesen Datentyp, welche als Literale in Blockparametern verwendet werden können.
	 * Der Key ist der Name des Werts für Anzeigezwecke, der Value ist ein String, welches nutzbar für Java, XML, DB etc. ist.
	 * @return Eine Map von speziellen Literal-Values
	 */
	Map<?, String> getLiterals();

	/**
	 * Liefert den PropertyKey, mit welchem ein lesbares Label für den Datentyp ausgegeben wird.
	 * @return propertyKey
	 */
	String getPropertyKey();

	/**
	 * Flags such as CloneRestricted that constrain how holders treat values of this type. The set
	 * is empty when no flag applies.
	 */
	Set<DataTypeAttribute> getAttributes();
}
