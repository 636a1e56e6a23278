// Stand-in for the PBX core: the jOOQ pojo of a row of the "persondata" table (one field value of a person).
package de.starface.db.jooq.generated.tables.pojos;

import lombok.Data;

@Data
public class Persondata {
    private Integer personid;
    private Integer datadefaultid;
    private Integer grouping;
    private String value;
}
