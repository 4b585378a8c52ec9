/*
 * For a version 1.7 database, maps the up field of SETTINGS.TPROPERTIES_LEAFS to
 * is_outside_opening. It removes INCUT_NUM from STOCK.TPROPERTIES_LEAFS and ORDER_V from both the
 * customer and supplier tables, then applies the ImporterV18 steps.
 */
package ru.welrera.settings.importer;

import java.sql.Connection;

@ImporterVersion("1.7")
public class ImporterV17 extends ImporterV18 {

    @Override
    protected String getDestFieldMapper(ImportTable table, String field) {
        if ("SETTINGS.TPROPERTIES_LEAFS".equalsIgnoreCase(table.toString()) &&
                "up".equalsIgnoreCase(field)) {
            field = "is_outside_opening";
        }
        return super.getDestFieldMapper(table, field);
    }

    @Override
    protected ImportTable filterTable(Connection h2Connection, Connection pgConnection, ImportTable tbl) throws Exception {

        if (tbl != null && "STOCK.TPROPERTIES_LEAFS".equalsIgnoreCase(tbl.toString())) {
            tbl.removeColumn("INCUT_NUM");
        }

        if (tbl != null && ("CONTRACTORS.TCUSTOMERS".equalsIgnoreCase(tbl.toString()) ||
                            "CONTRACTORS.TSUPPLIERS".equalsIgnoreCase(tbl.toString())))
        {
            tbl.removeColumn("ORDER_V");
        }

        return super.filterTable(h2Connection, pgConnection, tbl);
    }
}
