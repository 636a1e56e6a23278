// Stand-in for the PBX core: the jOOQ table class generated from the PBX database's "ntpserver" table.
package de.starface.db.jooq.generated.tables;

import org.jooq.Record;
import org.jooq.impl.DSL;
import org.jooq.impl.TableImpl;

public class Ntpserver extends TableImpl<Record> {

    public static final Ntpserver NTPSERVER = new Ntpserver();

    private Ntpserver() {
        super(DSL.name("ntpserver"));
    }
}
