/*
 * Builds H2 dumps of older versions by hand and imports them with DBImporter into one PostgreSQL
 * database shared by the class, each into its own factory from 10 to 15. Every dump gets a version
 * row, the catalog stage tables of STAGE_TABLES and its test's statements. The tests check that
 * the chain of versioned importers moves the stage tables into scheduling for 1.14, passes the
 * renames and removals from 1.1, serves 1.11 and 1.12 alike, and leaves consist remains out of a
 * 1.0 dump unless asked.
 */
package ru.welrera.settings.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.welrera.settings.TestDatabase.execute;
import static ru.welrera.settings.TestDatabase.rows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import ru.welrera.settings.TestDatabase;

/**
 * Dumps of older versions, built in H2 in their old shapes, imported through DBImporter.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ImporterChainIT {
    /** the catalog stage tables that every dump older than 1.15 holds, as ImporterV114 expects them */
    private static final String[] STAGE_TABLES = {
            "create schema catalog",
            "create schema logistics",
            "create table catalog.taccount_numbers (id bigint not null comment 'bigserial', primary key (id))",
            "create table catalog.tstage_schedules (id bigint not null comment 'bigserial', npp bigint comment 'int8',"
                    + " name varchar comment 'varchar', primary key (id))",
            "create table catalog.tstage_properties (id bigint not null comment 'bigserial', taccount_number_id bigint not null comment 'int8',"
                    + " stage varchar not null comment 'catalog.stage_type', start_type varchar comment 'catalog.start_type',"
                    + " monday boolean comment 'bool', tuesday boolean comment 'bool', wednesday boolean comment 'bool',"
                    + " thursday boolean comment 'bool', friday boolean comment 'bool', saturday boolean comment 'bool',"
                    + " sunday boolean comment 'bool', day_type varchar comment 'catalog.day_type', day_count bigint comment 'int8',"
                    + " product_count bigint comment 'int8', next_stage varchar comment 'catalog.stage_type',"
                    + " tstage_schedule_id bigint comment 'int8', primary key (taccount_number_id, stage),"
                    + " foreign key (taccount_number_id) references catalog.taccount_numbers(id) on delete cascade on update cascade,"
                    + " foreign key (tstage_schedule_id) references catalog.tstage_schedules(id) on delete set null on update cascade)",
            "create unique index on catalog.tstage_properties (id)",
            "create table logistics.tdirection_timetables (id bigint not null comment 'bigserial', tstage_schedule_id bigint comment 'int8',"
                    + " primary key (id), constraint tdirection_timetables_fk foreign key (tstage_schedule_id)"
                    + " references catalog.tstage_schedules(id) on delete set null on update cascade)"
    };

    /**
     * With PER_CLASS the temporary directory is shared, so importDump makes a subdirectory per
     * dump.
     */
    @TempDir
    Path dir;

    private Connection pg;

    @BeforeAll
    void createDatabase() throws Exception {
        // One database for the whole class; the distinct factory ids keep the tests' rows apart.
        pg = TestDatabase.create("abyss_chain_it");
    }

    @AfterAll
    void close() throws Exception {
        pg.close();
    }

    /**
     * Imports a dump of the version, made of the stage tables and the statements, from factory 1.
     */
    private void importDump(String version, long factoryId, boolean isLoadConsistRemains, String... sql) throws Exception {
        Path dump = Files.createTempDirectory(dir, "dump");
        try (Connection h2 = TestDatabase.openDump(dump)) {
            execute(h2, "create table version (num bigint, rev bigint, tfactory_id bigint)",
                    "insert into version values (" + version.replace('.', ',') + ", 1)");
            // The stage tables go into every dump, the 1.0 and 1.1 ones included, before the
            // test's own statements, which may add rows to them.
            execute(h2, STAGE_TABLES);
            execute(h2, sql);
        }
        // User 9 and true for every option except the consist remains flag, the second of the
        // four, which the caller chooses.
        DBImporter.doImport(dump, pg, TestDatabase.props(), factoryId, 9L, true, isLoadConsistRemains, true, true, null);
    }

    @Test
    void v114MovesTheStageTablesIntoScheduling() throws Exception {
        // Account number 50 and schedule 60 carry stage property 70 for production on Mondays, and
        // timetable 80 uses schedule 60.
        importDump("1.14", 10, true,
                "insert into catalog.taccount_numbers values (50)",
                "insert into catalog.tstage_schedules values (60, 5, 'Main')",
                "insert into catalog.tstage_properties (id, taccount_number_id, stage, monday, tstage_schedule_id) values (70, 50, 'production', true, 60)",
                "insert into logistics.tdirection_timetables values (80, 60)");

        // The schedule now lives in scheduling rather than catalog, with its source id 60 as
        // slave_id.
        assertEquals(List.of("60 5 Main"), rows(pg, "select slave_id, npp, name from scheduling.tstage_schedules where tfactory_id = 10"));
        // The moved property still points at factory 10's copies of account number 50 and schedule
        // 60.
        assertEquals(List.of("50 60 production true"), rows(pg, "select a.slave_id, s.slave_id, p.stage, p.monday"
                + " from scheduling.tstage_properties p join catalog.taccount_numbers a on a.id = p.taccount_number_id and a.tfactory_id = 10"
                + " join scheduling.tstage_schedules s on s.id = p.tstage_schedule_id and s.tfactory_id = 10 where p.tfactory_id = 10"));
        // The logistics timetable's reference follows the schedule into scheduling.
        assertEquals(List.of("80 60"), rows(pg, "select t.slave_id, s.slave_id from logistics.tdirection_timetables t"
                + " join scheduling.tstage_schedules s on s.id = t.tstage_schedule_id and s.tfactory_id = 10 where t.tfactory_id = 10"));
    }

    @Test
    void v11DumpPassesTheRenamesAndRemovals() throws Exception {
        // Each table is created in the old shape with the column or table name a 1.1 dump used and
        // one row apiece; taddresses and tdirections stay empty.
        importDump("1.1", 11, true,
                "create schema settings", "create schema stock", "create schema contractors",
                "create table logistics.tplatforms (id bigint not null comment 'bigserial', length double precision comment 'float8', primary key (id))",
                "create table settings.tprocessing_cnc (id bigint not null comment 'bigserial', station varchar comment 'varchar', primary key (id))",
                "create table stock.tproperties (id bigint not null comment 'bigserial', ear double precision comment 'float8', primary key (id))",
                "create table settings.tproperties_leafs (id bigint not null comment 'bigserial', up boolean comment 'bool', primary key (id))",
                "create table stock.ttask_cnt (id bigint not null comment 'bigserial', cnt_code varchar comment 'varchar', primary key (id))",
                "create table stock.tcolors (id bigint not null comment 'bigserial', primary key (id))",
                "create table stock.tprofile_colors (id bigint not null comment 'bigserial', primary key (id))",
                "create table catalog.tproduct_types (id bigint not null comment 'bigserial', weight double precision comment 'float8', primary key (id))",
                "create table contractors.tcustomers (id bigint not null comment 'bigserial', order_v bigint comment 'int8', primary key (id))",
                "create table contractors.taddresses (id bigint not null comment 'bigserial', tcounterparty_id bigint comment 'int8', primary key (id))",
                "create table contractors.tdirections (id bigint not null comment 'bigserial', tcounterparty_id bigint comment 'int8', primary key (id))",
                "create table settings.tfindings (id bigint not null comment 'bigserial', marker varchar comment 'varchar', primary key (id))",
                "insert into logistics.tplatforms values (1, 2.5)",
                "insert into settings.tprocessing_cnc values (1, 'S1')",
                "insert into stock.tproperties values (1, 0.7)",
                "insert into settings.tproperties_leafs values (1, true)",
                "insert into stock.ttask_cnt values (1, 'C1')",
                "insert into stock.tcolors values (1)",
                "insert into stock.tprofile_colors values (1)",
                "insert into catalog.tproduct_types values (1, 3)",
                "insert into contractors.tcustomers values (1, 4)",
                "insert into settings.tfindings values (1, 'M')");

        // The expected row reads the values under their new names: length as height, station as
        // code, ear as weight, up as is_outside_opening, and ttask_cnt with cnt_code as ttask_cnc
        // with cnc_code; colors arrive with outside_tcolor_id null, and the other tables,
        // customers with their extra order_v column included, only need their one row to arrive.
        assertEquals(List.of("2.5 S1 0.7 true C1 1 1 1 1"), rows(pg, "select (select height from logistics.tplatforms where tfactory_id = 11),"
                + " (select code from settings.tprocessing_cnc where tfactory_id = 11),"
                + " (select weight from stock.tproperties where tfactory_id = 11),"
                + " (select is_outside_opening from settings.tproperties_leafs where tfactory_id = 11),"
                + " (select cnc_code from stock.ttask_cnc where tfactory_id = 11),"
                + " (select count(*) from stock.tcolors where tfactory_id = 11 and outside_tcolor_id is null),"
                + " (select count(*) from catalog.tproduct_types where tfactory_id = 11),"
                + " (select count(*) from contractors.tcustomers where tfactory_id = 11),"
                + " (select count(*) from settings.tfindings where tfactory_id = 11)"));
    }

    @Test
    void v112ServesBoth111And112() throws Exception {
        // The same findings table and row serve both versions.
        String[] findings = {"create schema settings",
                "create table settings.tfindings (id bigint not null comment 'bigserial', marker varchar comment 'varchar', primary key (id))",
                "insert into settings.tfindings values (1, 'M')"};
        importDump("1.11", 12, true, findings);
        importDump("1.12", 13, true, findings);

        // Factories 12 and 13 each end with one finding, so neither version is refused.
        assertEquals(List.of("12 1", "13 1"), rows(pg, "select tfactory_id, count(*) from settings.tfindings"
                + " where tfactory_id in (12, 13) group by tfactory_id order by tfactory_id"));
    }

    @Test
    void v10LeavesConsistRemainsOutUnlessAsked() throws Exception {
        // One consist remain and one color, imported twice as version 1.0: into factory 14 with
        // the flag off and into factory 15 with it on.
        String[] remains = {"create schema stock",
                "create table stock.tconsist_remains (id bigint not null comment 'bigserial', primary key (id))",
                "insert into stock.tconsist_remains values (1)",
                "create table stock.tcolors (id bigint not null comment 'bigserial', primary key (id))",
                "insert into stock.tcolors values (1)"};
        importDump("1.0", 14, false, remains);
        importDump("1.0", 15, true, remains);

        // Factory 14 has no row at all in this grouped result, since its consist remains were left
        // out, while its color still arrives.
        assertEquals(List.of("15 1"), rows(pg, "select tfactory_id, count(*) from stock.tconsist_remains"
                + " where tfactory_id in (14, 15) group by tfactory_id"));
        assertEquals(List.of("14 1", "15 1"), rows(pg, "select tfactory_id, count(*) from stock.tcolors"
                + " where tfactory_id in (14, 15) group by tfactory_id order by tfactory_id"));
    }
}
