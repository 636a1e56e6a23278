// Stand-in for the PBX core: the sort direction of the REST API's conference list; the name is the SQL keyword.
package de.starface.rest.conferences.model;

public enum SortDirectionEnum {
    ASC,
    DESC
}
