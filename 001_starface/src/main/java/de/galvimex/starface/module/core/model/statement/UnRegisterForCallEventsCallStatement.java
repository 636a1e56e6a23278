/*
 * Represents the statement that unregisters this instance from call events, written to XML as
 * "unregisterForCallEventsCallStatement". It adds no variables of its own and its label is fixed
 * text.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableObject;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "unregisterForCallEventsCallStatement")
public class UnRegisterForCallEventsCallStatement extends ExecutableObject {
	private static final long serialVersionUID = 1L;

	public UnRegisterForCallEventsCallStatement() {
		setName("unregister call events");
		setDescription("Unregister this instance from uci call events");
	}
	
	@Override
	public String getGUIString() {
		return "unregister call events";
	}
}
