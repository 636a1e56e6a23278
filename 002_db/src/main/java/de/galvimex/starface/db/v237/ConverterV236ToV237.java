/*
 * Converter to database version 237; convert logs that it is running and then passes a single
 * script, which updates caller ID presentation on provider signallings, to the SqlConverter helper
 * executeSqlScriptOrFail.
 */
package de.galvimex.starface.db.v237;

import de.galvimex.starface.db.SqlConverter;

import java.sql.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConverterV236ToV237 implements SqlConverter {


    private static final Logger logger = LogManager.getLogger(ConverterV236ToV237.class);

    @Override
    public int getTargetDBVersion() {
        return 237;
    }

    @Override
    public void convert(Connection conn) throws Exception {
        logger.info(() -> this.getClass().getSimpleName() + " is here.");
        executeSqlScriptOrFail(conn, "v237_callerid_pres_provider.sql", "Update of callerid pres on providersignallings.", logger);
    }
}
