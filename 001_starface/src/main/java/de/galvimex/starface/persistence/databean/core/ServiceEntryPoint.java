package de.galvimex.starface.persistence.databean.core;

/**
 * A module service as registered in the service table, joined with the AGI service entry point
 * it calls: the service id, the entry point's name and id and the name of its target function.
 */
public class ServiceEntryPoint {

	private int id = -1;
	private String name;
	private String functionName;
	private String entryPointId;

	public int getId() {
		return id;
	}

	public String getEntryPointId() {
		return entryPointId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public void setEntryPointId(String entryPointId) {
		this.entryPointId = entryPointId;
	}
}
