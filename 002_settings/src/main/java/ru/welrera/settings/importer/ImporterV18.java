/*
 * For a version 1.8 database, renames the CNC task table in H2 and the cnt_code field to their cnc
 * spellings, then defers to ImporterV19.
 */
package ru.welrera.settings.importer;

import java.sql.Connection;
import java.sql.PreparedStatement;

@ImporterVersion("1.8")
public class ImporterV18 extends ImporterV19 {

    @Override
    protected String getDestFieldMapper(ImportTable table, String field) {
        if ("STOCK.TTASK_CNC".equalsIgnoreCase(table.toString()) &&
                "cnt_code".equalsIgnoreCase(field)) {
            field = "cnc_code";
        }
        return super.getDestFieldMapper(table, field);
    }

    @Override
    protected ImportTable filterTable(Connection h2Connection, Connection pgConnection, ImportTable tbl) throws Exception {

        if (tbl != null && "STOCK.TTASK_CNT".equalsIgnoreCase(tbl.toString())) {
            try {
                // The rename is committed in H2 at once; on failure it is rolled back and the
                // exception ends the import, so setTable below runs only after a successful
                // rename.
                try (PreparedStatement alterStmt = h2Connection.prepareStatement("ALTER TABLE stock.ttask_cnt RENAME TO ttask_cnc")) {
                    alterStmt.execute();
                    h2Connection.commit();
                }
            } catch (Exception ex) {
                h2Connection.rollback();
                throw ex;
            }

            tbl.setTable("TTASK_CNC");
        }

        return super.filterTable(h2Connection, pgConnection, tbl);
    }
}
