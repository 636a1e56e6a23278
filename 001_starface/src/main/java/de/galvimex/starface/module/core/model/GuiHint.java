/*
 * Holds one string constant naming a text-area GUI hint.
 */
package de.galvimex.starface.module.core.model;

public interface GuiHint {

	public static final String TEXT_AREA = "TextArea";

}
