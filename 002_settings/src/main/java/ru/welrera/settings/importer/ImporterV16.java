/*
 * For a version 1.6 database, maps the ear field of STOCK.TPROPERTIES to weight, then hands the
 * name to the ImporterV17 mapping.
 */
package ru.welrera.settings.importer;

@ImporterVersion("1.6")
public class ImporterV16 extends ImporterV17 {

    @Override
    protected String getDestFieldMapper(ImportTable table, String field) {
        if ("STOCK.TPROPERTIES".equalsIgnoreCase(table.toString()) &&
                "ear".equalsIgnoreCase(field)) {
            field = "weight";
        }
        return super.getDestFieldMapper(table, field);
    }
}
