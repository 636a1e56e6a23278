package de.galvimex.starface.persistence.databean.core;

/**
 * A row of the service table: the service id and its name (a class name for the built-in
 * services, "instanceId:entryPointId" for module services).
 */
public class Service {

	private int id = -1;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
