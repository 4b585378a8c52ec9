/*
 * Adjusts each table of a version 1.9 database before the ImporterV110 filter sees it. It drops
 * WEIGHT from CATALOG.TPRODUCT_TYPES and skips STOCK.TPROFILE_COLORS. It also adds two BIGINT
 * color link columns to stock.tcolors, both in H2 and in the table's column list.
 */
package ru.welrera.settings.importer;

import java.sql.Connection;
import java.sql.PreparedStatement;

@ImporterVersion("1.9")
public class ImporterV19 extends ImporterV110 {

    @Override
    protected ImportTable filterTable(Connection h2Connection, Connection pgConnection, ImportTable tbl) throws Exception {

        if (tbl != null && "CATALOG.TPRODUCT_TYPES".equalsIgnoreCase(tbl.toString())) {
            tbl.removeColumn("WEIGHT");
        }

        if (tbl != null && "STOCK.TPROFILE_COLORS".equalsIgnoreCase(tbl.toString())) {
            // Returning null here bypasses the parent filters, so none of them sees this table.
            return null;
        }

        if (tbl != null && "STOCK.TCOLORS".equalsIgnoreCase(tbl.toString())) {
            try {
                try (PreparedStatement alterStmt = h2Connection.prepareStatement("ALTER TABLE stock.tcolors ADD COLUMN outside_tcolor_id BIGINT")) {
                    alterStmt.execute();
                    h2Connection.commit();
                }
                tbl.addColumn("OUTSIDE_TCOLOR_ID", "int8", true);
            } catch (Exception ex) {
                h2Connection.rollback();
                // A failed ADD COLUMN here is rolled back and aborts the whole import.
                throw ex;
            }

            try {
                try (PreparedStatement alterStmt = h2Connection.prepareStatement("ALTER TABLE stock.tcolors ADD COLUMN inside_tcolor_id BIGINT")) {
                    alterStmt.execute();
                    h2Connection.commit();
                }
                tbl.addColumn("INSIDE_TCOLOR_ID", "int8", true);
            } catch (Exception ex) {
                h2Connection.rollback();
                throw ex;
            }
        }

        return super.filterTable(h2Connection, pgConnection, tbl);
    }
}
