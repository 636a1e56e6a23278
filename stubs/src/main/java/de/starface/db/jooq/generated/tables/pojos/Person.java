// Stand-in for the PBX core: the jOOQ pojo of a row of the "person" table (address book entry or user).
package de.starface.db.jooq.generated.tables.pojos;

import lombok.Data;

@Data
public class Person {
    private Integer id;
    private Integer accountid;
    private String familyname;
    private String firstname;
    private Integer folder;
    private String uuid;
}
