/*
 * Before handing over to the parent importer, converts a version 1.14 H2 database by moving the
 * stage schedule and stage property tables from the catalog schema into a new scheduling schema.
 * All the DDL runs on one statement and is committed once at the end. Any failure rolls back,
 * rethrows and stops the import, so the parent's doImport only runs after the conversion succeeds.
 */
package ru.welrera.settings.importer;

import java.sql.Connection;
import java.sql.Statement;

import ru.welrera.settings.ProgressCallback;

@ImporterVersion("1.14")
public class ImporterV114 extends ImporterV115 {

    @Override
    public void doImport(Connection h2Connection, Connection pgConnection, Long factoryId, Long userId, boolean isOwnFactory, boolean isLoadPrices, boolean isLoadConsistRemains, boolean isLoadContractors, boolean isLoad1C, ProgressCallback callback) throws Exception {
        try {
            try (Statement alterStmt = h2Connection.createStatement()) {
                // Fails if a scheduling schema already exists, so a database that has already been
                // converted cannot pass this step again.
                alterStmt.execute("CREATE SCHEMA scheduling");
                // CREATE TABLE ... AS TABLE fills the new table with the rows of the catalog
                // table. Schedules are created first because the foreign key of the properties
                // table references this table.
                alterStmt.execute(
                        "CREATE TABLE SCHEDULING.TSTAGE_SCHEDULES (\r\n" +
                                "\tID BIGINT NOT NULL COMMENT 'bigserial',\r\n" +
                                "\tNPP BIGINT COMMENT 'int8',\r\n" +
                                "\tNAME VARCHAR COMMENT 'varchar',\r\n" +
                                "\tPRIMARY KEY (ID)\r\n" +
                                ") AS TABLE catalog.tstage_schedules");
                // Keyed by account number and stage; deleting a schedule sets TSTAGE_SCHEDULE_ID
                // to null, and deleting an account number removes its rows.
                alterStmt.execute(
                        "CREATE TABLE SCHEDULING.TSTAGE_PROPERTIES (\r\n" +
                                "\tID BIGINT NOT NULL COMMENT 'bigserial',\r\n" +
                                "\tTACCOUNT_NUMBER_ID BIGINT NOT NULL COMMENT 'int8',\r\n" +
                                "\tSTAGE VARCHAR NOT NULL COMMENT 'scheduling.stage_type',\r\n" +
                                "\tSTART_TYPE VARCHAR COMMENT 'scheduling.start_type',\r\n" +
                                "\tMONDAY BOOLEAN COMMENT 'bool',\r\n" +
                                "\tTUESDAY BOOLEAN COMMENT 'bool',\r\n" +
                                "\tWEDNESDAY BOOLEAN COMMENT 'bool',\r\n" +
                                "\tTHURSDAY BOOLEAN COMMENT 'bool',\r\n" +
                                "\tFRIDAY BOOLEAN COMMENT 'bool',\r\n" +
                                "\tSATURDAY BOOLEAN COMMENT 'bool',\r\n" +
                                "\tSUNDAY BOOLEAN COMMENT 'bool',\r\n" +
                                "\tDAY_TYPE VARCHAR COMMENT 'scheduling.day_type',\r\n" +
                                "\tDAY_COUNT BIGINT COMMENT 'int8',\r\n" +
                                "\tPRODUCT_COUNT BIGINT COMMENT 'int8',\r\n" +
                                "\tNEXT_STAGE VARCHAR COMMENT 'scheduling.stage_type',\r\n" +
                                "\tTSTAGE_SCHEDULE_ID BIGINT COMMENT 'int8',\r\n" +
                                "\tCONSTRAINT CONSTRAINT_CF PRIMARY KEY (TACCOUNT_NUMBER_ID,STAGE),\r\n" +
                                "\tCONSTRAINT TSTAGE_PROPERTIES_ACC_NUMBER_FK FOREIGN KEY (TACCOUNT_NUMBER_ID) REFERENCES \"CATALOG\".TACCOUNT_NUMBERS(ID) ON DELETE CASCADE ON UPDATE CASCADE,\r\n" +
                                "\tCONSTRAINT TSTAGE_PROPERTIES_FK FOREIGN KEY (TSTAGE_SCHEDULE_ID) REFERENCES \"SCHEDULING\".TSTAGE_SCHEDULES(ID) ON DELETE SET NULL ON UPDATE CASCADE\r\n" +
                                ") AS TABLE catalog.tstage_properties");
                // ID is not the primary key of this table, so a separate unique index keeps it
                // unique.
                alterStmt.execute("CREATE UNIQUE INDEX ON SCHEDULING.TSTAGE_PROPERTIES (ID)");
                // The timetable foreign key is dropped and re-created against
                // scheduling.tstage_schedules before the catalog tables are dropped below.
                alterStmt.execute("ALTER TABLE logistics.tdirection_timetables DROP CONSTRAINT tdirection_timetables_fk");
                alterStmt.execute("ALTER TABLE logistics.tdirection_timetables\r\n" +
                        "  ADD CONSTRAINT tdirection_timetables_fk FOREIGN KEY (tstage_schedule_id)\r\n" +
                        "    REFERENCES scheduling.tstage_schedules(id)\r\n" +
                        "    ON DELETE SET NULL\r\n" +
                        "    ON UPDATE CASCADE\r\n" +
                        "    NOT DEFERRABLE");
                alterStmt.execute("DROP TABLE \"CATALOG\".TSTAGE_PROPERTIES");
                alterStmt.execute("DROP TABLE \"CATALOG\".TSTAGE_SCHEDULES");
                h2Connection.commit();
            }
        } catch (Exception ex) {
            // Undoes whatever the failed step left uncommitted, then rethrows so the import stops.
            h2Connection.rollback();
            throw ex;
        }

        super.doImport(h2Connection, pgConnection, factoryId, userId, isOwnFactory, isLoadPrices, isLoadConsistRemains, isLoadContractors, isLoad1C, callback);
    }
}
