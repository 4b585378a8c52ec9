/*
 * For a version 1.2 database, maps the station field of SETTINGS.TPROCESSING_CNC to code before
 * passing the name on to ImporterV13.
 */
package ru.welrera.settings.importer;

@ImporterVersion("1.2")
public class ImporterV12 extends ImporterV13 {

    @Override
    protected String getDestFieldMapper(ImportTable table, String field) {
        if ("SETTINGS.TPROCESSING_CNC".equalsIgnoreCase(table.toString()) &&
                "station".equalsIgnoreCase(field)) {
            field = "code";
        }
        return super.getDestFieldMapper(table, field);
    }
}
