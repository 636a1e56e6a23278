// Stand-in for the PBX core: a permission as the REST API describes it (fluent setters).
package de.starface.rest.permissions.model;

import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Accessors(fluent = true)
public class PermissionInfo {
    private Integer id;
    private String permission;
    private String description;
    private Integer parentId;
}
