// Stand-in for the PBX core: the jOOQ pojo of a row of the "personacl" table (the account a private contact belongs to).
package de.starface.db.jooq.generated.tables.pojos;

import lombok.Data;

@Data
public class Personacl {
    private Integer id;
    private Integer personid;
    private Integer acaccountid;
}
