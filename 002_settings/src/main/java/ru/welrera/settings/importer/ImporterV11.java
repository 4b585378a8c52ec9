/*
 * For a version 1.1 database, maps the length field of LOGISTICS.TPLATFORMS to height, then
 * applies the ImporterV12 mapping to that name.
 */
package ru.welrera.settings.importer;

@ImporterVersion("1.1")
public class ImporterV11 extends ImporterV12 {

    @Override
    protected String getDestFieldMapper(ImportTable table, String field) {
        if ("LOGISTICS.TPLATFORMS".equalsIgnoreCase(table.toString()) &&
                "length".equalsIgnoreCase(field)) {
            field = "height";
        }
        return super.getDestFieldMapper(table, field);
    }
}
