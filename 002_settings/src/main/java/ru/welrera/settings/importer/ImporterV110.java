package ru.welrera.settings.importer;

import java.sql.Connection;
import java.sql.PreparedStatement;

@ImporterVersion("1.10")
public class ImporterV110 extends ImporterV112 {

    /**
     * The ADD COLUMN failures here are rolled back and ignored. When ImporterV19 runs, it has
     * already added both columns before calling this. Each column is committed separately, so one
     * failure does not undo the other. A column added here joins the table's columns too, which
     * were read before the filters ran.
     */
    @Override
    protected ImportTable filterTable(Connection h2Connection, Connection pgConnection, ImportTable tbl) throws Exception {

        if (tbl != null && "STOCK.TCOLORS".equalsIgnoreCase(tbl.toString())) {
            try {
                try (PreparedStatement alterStmt = h2Connection.prepareStatement("ALTER TABLE stock.tcolors ADD COLUMN outside_tcolor_id BIGINT")) {
                    alterStmt.execute();
                    h2Connection.commit();
                }
                tbl.addColumn("OUTSIDE_TCOLOR_ID", "int8", true);
            } catch (Exception ex) {
                h2Connection.rollback();
            }

            try {
                try (PreparedStatement alterStmt = h2Connection.prepareStatement("ALTER TABLE stock.tcolors ADD COLUMN inside_tcolor_id BIGINT")) {
                    alterStmt.execute();
                    h2Connection.commit();
                }
                tbl.addColumn("INSIDE_TCOLOR_ID", "int8", true);
            } catch (Exception ex) {
                h2Connection.rollback();
            }
        }

        return super.filterTable(h2Connection, pgConnection, tbl);
    }
}
