/*
 * Serves both 1.11 and 1.12 databases through the container annotation, removing MARKER from
 * SETTINGS.TFINDINGS before the ImporterV113 filter; a null table is passed on as is.
 */
package ru.welrera.settings.importer;

import java.sql.Connection;

@ImporterVersions({@ImporterVersion("1.11"), @ImporterVersion("1.12")})
public class ImporterV112 extends ImporterV113 {

    @Override
    protected ImportTable filterTable(Connection h2Connection, Connection pgConnection, ImportTable tbl) throws Exception {

        if (tbl != null && "SETTINGS.TFINDINGS".equalsIgnoreCase(tbl.toString())) {
            tbl.removeColumn("MARKER");
        }

        return super.filterTable(h2Connection, pgConnection, tbl);
    }
}
