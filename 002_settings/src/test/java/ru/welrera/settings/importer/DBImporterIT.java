/*
 * Exports factory 1 once from a shared PostgreSQL database; each test then imports that archive,
 * or a dump built by hand, into its own target factory and checks the result with SQL. The tests
 * cover remapped references and slave_id, a repeated import that updates and deletes, the four
 * import options, a HikariCP connection, importing into the source factory itself, new ids that
 * clash with the dump's ids, and the errors for a missing or unsupported version.
 */
package ru.welrera.settings.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static ru.welrera.settings.TestDatabase.execute;
import static ru.welrera.settings.TestDatabase.insert;
import static ru.welrera.settings.TestDatabase.rows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import ru.welrera.settings.TestDatabase;
import ru.welrera.settings.example.ExportImportExample;
import ru.welrera.settings.exporter.DBExporter;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DBImporterIT {
    private static final String DATABASE = "abyss_import_it";

    @TempDir
    Path dir;

    private Connection pg;
    /** factory 1's dump, made before any test changes the source rows */
    private File archive;

    @BeforeAll
    void exportSourceFactory() throws Exception {
        pg = TestDatabase.create(DATABASE);
        // Color c1 points at itself outside and at c2 inside, and c2 points at c1 outside, so the
        // dump holds a cycle that an import must remap to the new ids.
        long c1 = insert(pg, "insert into stock.tcolors (tfactory_id) values (1) returning id");
        long c2 = insert(pg, "insert into stock.tcolors (tfactory_id) values (1) returning id");
        execute(pg, "update stock.tcolors set outside_tcolor_id = " + c1 + ", inside_tcolor_id = " + c2 + " where id = " + c1,
                "update stock.tcolors set outside_tcolor_id = " + c1 + " where id = " + c2);
        // The customer and its address refer to each other through taddress_id and
        // tcounterparty_id.
        long customer = insert(pg, "insert into contractors.tcustomers (tfactory_id) values (1) returning id");
        long address = insert(pg, "insert into contractors.taddresses (tfactory_id, tcounterparty_id) values (1, " + customer + ") returning id");
        // Rows for what the import options leave out when false, such as tservices,
        // tconsist_remains and the cost columns of tmaterials, plus an element type of npp 7 with
        // one element and one parent for it.
        execute(pg, "update contractors.tcustomers set taddress_id = " + address,
                "insert into catalog.telement_types (npp) values (7)",
                "insert into settings.telements (tfactory_id, telement_type_id) select 1, id from catalog.telement_types",
                "insert into settings.tparents (tfactory_id, parent_id) select 1, id from settings.telements",
                "insert into stock.tproperties (tfactory_id, weight, code_1c, outgo_tsupplier_id) values (1, 1.5, 'p1', null), (1, 2, 'p2', null)",
                "insert into stock.tmaterials (tfactory_id, cost1, debit_norm) values (1, 10, 0.5)",
                "insert into catalog.tservices (tfactory_id) values (1)",
                "insert into stock.tconsist_remains (tfactory_id) values (1)",
                "insert into accessories.talways (tfactory_id, trecipient_id) select 1, id from contractors.tsuppliers");
        // null is passed as the progress callback, which the export accepts.
        archive = DBExporter.export(pg, TestDatabase.props(), 1L, null);
    }

    @AfterAll
    void close() throws Exception {
        pg.close();
    }

    /**
     * Every call unpacks into a new subdirectory, so two imports never share a dump folder.
     */
    private Path unpacked(File arch) throws Exception {
        Path out = Files.createTempDirectory(dir, "dump");
        ExportImportExample.unpack(arch, out);
        return out;
    }

    /**
     * The user id is always 9 and one flag stands for all four options, so a test imports either
     * everything or the reduced set.
     */
    private void doImport(File arch, Connection connection, long factoryId, boolean options) throws Exception {
        DBImporter.doImport(unpacked(arch), connection, TestDatabase.props(), factoryId, 9L,
                options, options, options, options, null);
    }

    @Test
    void importsIntoAnotherFactoryThenUpdatesAndDeletes() throws Exception {
        // the target's type of npp 7 is another row than the source's
        execute(pg, "update catalog.telement_types set npp = 70",
                "insert into catalog.telement_types (npp) values (7)");
        doImport(archive, pg, 2, true);

        // every reference points at the rows added to factory 2, whose slave_id is the source id
        assertEquals(List.of("1 1 2 2 2", "2 1 null 2 null"), rows(pg, "select c.slave_id, o.slave_id, i.slave_id, o.tfactory_id, i.tfactory_id"
                + " from stock.tcolors c left join stock.tcolors o on o.id = c.outside_tcolor_id"
                + " left join stock.tcolors i on i.id = c.inside_tcolor_id where c.tfactory_id = 2 order by c.slave_id"));
        // The customer's address is factory 2's copy, and last_tuser_id carries the user 9 given
        // to the import.
        assertEquals(List.of("1 1 9"), rows(pg, "select c.slave_id, a.slave_id, c.last_tuser_id from contractors.tcustomers c"
                + " join contractors.taddresses a on a.id = c.taddress_id and a.tfactory_id = 2 where c.tfactory_id = 2"));
        assertEquals(List.of("1 1"), rows(pg, "select a.slave_id, c.slave_id from contractors.taddresses a"
                + " join contractors.tcustomers c on c.id = a.tcounterparty_id and c.tfactory_id = 2 where a.tfactory_id = 2"));
        assertEquals(List.of("1 1"), rows(pg, "select p.slave_id, e.slave_id from settings.tparents p"
                + " join settings.telements e on e.id = p.parent_id and e.tfactory_id = 2 where p.tfactory_id = 2"));
        // The element's type is found by npp: it joins the target row now carrying npp 7, not the
        // source's old row that holds 70.
        assertEquals(List.of("1 7"), rows(pg, "select e.slave_id, t.npp from settings.telements e"
                + " join catalog.telement_types t on t.id = e.telement_type_id where e.tfactory_id = 2"));

        // Factory 1 changes after the first import, p1's weight and p2's del flag, and a new
        // export of it is imported again over factory 2.
        execute(pg, "update stock.tproperties set weight = 3 where code_1c = 'p1' and tfactory_id = 1",
                "update stock.tproperties set del = true where code_1c = 'p2' and tfactory_id = 1");
        doImport(DBExporter.export(pg, TestDatabase.props(), 1L, null), pg, 2, true);

        // Both rows are stamped with user 9; p2 stays in place with del true instead of being
        // removed.
        assertEquals(List.of("p1 3.0 false 9", "p2 2.0 true 9"), rows(pg, "select code_1c, weight, del, last_tuser_id"
                + " from stock.tproperties where tfactory_id = 2 order by code_1c"));
        // p1's weight, and the element, whose source type has npp 70 since the first import
        assertEquals(List.of("0 2 1"), rows(pg, "select adds, upds, dels from import57.tcounts where tfactory_id = 2"));
        // Rows are ordered by time, then by message descending, so the first import's two added
        // properties come before the second import's one deletion and one update.
        assertEquals(List.of("добавление stock.tproperties 2", "удаление stock.tproperties 1", "обновление stock.tproperties 1"), rows(pg, "select msg, cnt"
                + " from dbstat.timport_stats where fid = 2 and cnt > 0 and msg like '% stock.tproperties' order by tmst, msg desc"));
    }

    @Test
    void optionsLeaveOutTheirTablesAndColumns() throws Exception {
        // With every option off, factory 3 gets both properties without code_1c, no services,
        // consist remains, customers or addresses, and materials with cost1 and debit_norm empty,
        // while the colors still arrive in full.
        doImport(archive, pg, 3, false);

        assertEquals(List.of("2 0 0 0 0 0"), rows(pg, "select (select count(*) from stock.tproperties where tfactory_id = 3 and code_1c is null),"
                + " (select count(*) from catalog.tservices where tfactory_id = 3),"
                + " (select count(*) from stock.tconsist_remains where tfactory_id = 3),"
                + " (select count(*) from contractors.tcustomers where tfactory_id = 3),"
                + " (select count(*) from contractors.taddresses where tfactory_id = 3),"
                + " (select count(*) from stock.tmaterials where tfactory_id = 3 and (cost1 is not null or debit_norm is not null))"));
        assertEquals(List.of("2"), rows(pg, "select count(*) from stock.tcolors where tfactory_id = 3"));
    }

    @Test
    void hikariConnectionReachesCopy() throws Exception {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(TestDatabase.url(DATABASE));
        config.setAutoCommit(false);
        // The pool hands out a proxy wrapping the PostgreSQL connection, and the import must work
        // through it.
        try (HikariDataSource pool = new HikariDataSource(config); Connection connection = pool.getConnection()) {
            doImport(archive, connection, 4, true);
        }
        // pg is a separate connection, so seeing factory 4's colors here shows the import
        // committed its work.
        assertEquals(List.of("2"), rows(pg, "select count(*) from stock.tcolors where tfactory_id = 4"));
    }

    @Test
    void ownFactoryMatchesRowsByTheirIds() throws Exception {
        // Importing into the source factory itself adds nothing: every row is matched to the row
        // with its own id and ends with slave_id equal to id.
        doImport(archive, pg, 1, true);

        assertEquals(List.of("0"), rows(pg, "select adds from import57.tcounts where tfactory_id = 1"));
        assertEquals(List.of(), rows(pg, "select id from stock.tcolors where tfactory_id = 1 and slave_id is distinct from id"));
        // only the first color points at itself; the second still points at the first
        assertEquals(List.of("true", "false"), rows(pg, "select outside_tcolor_id = id from stock.tcolors where tfactory_id = 1 order by id"));
    }

    @Test
    void newIdsThatMeetTheDumpsOwnIdsKeepEveryReference() throws Exception {
        // factory 6 holds the dump's colors 900900..900902 under ids that the dump gives to another
        // of them; 900902 points at 900901, and 900900 at itself
        execute(pg, "insert into stock.tcolors (id, tfactory_id, slave_id) values (900902, 6, 900900), (900900, 6, 900901), (900901, 6, 900902)");
        Path dump = Files.createTempDirectory(dir, "dump");
        try (Connection h2 = TestDatabase.openDump(dump)) {
            // A hand-made version 1.16 dump whose column comments name the PostgreSQL types
            // bigserial and int8, in the form ImporterChainIT's dumps also use.
            execute(h2, "create table version (num bigint, rev bigint, tfactory_id bigint)",
                    "insert into version values (1, 16, 1)",
                    "create schema stock",
                    "create table stock.tcolors (id bigint not null comment 'bigserial', outside_tcolor_id bigint comment 'int8',"
                            + " inside_tcolor_id bigint comment 'int8', primary key (id),"
                            + " foreign key (outside_tcolor_id) references stock.tcolors(id) on delete set null on update cascade,"
                            + " foreign key (inside_tcolor_id) references stock.tcolors(id) on delete set null on update cascade)",
                    "insert into stock.tcolors values (900900, null, null), (900901, null, null), (900902, null, null)",
                    "update stock.tcolors set outside_tcolor_id = 900900 where id = 900900",
                    "update stock.tcolors set outside_tcolor_id = 900901 where id = 900902");
        }
        DBImporter.doImport(dump, pg, TestDatabase.props(), 6L, 9L, true, true, true, true, null);

        // 900900 points at itself and 900902 at 900901, the ids in the dump, although locally
        // those ids belong to rows of other slave ids.
        assertEquals(List.of("900900 900900", "900901 null", "900902 900901"), rows(pg, "select c.slave_id, o.slave_id from stock.tcolors c"
                + " left join stock.tcolors o on o.id = c.outside_tcolor_id and o.tfactory_id = 6 where c.tfactory_id = 6 order by c.slave_id"));
    }

    @Test
    void unknownVersionAndEmptyVersionTableFail() throws Exception {
        // The version table exists but is empty, which gives the first message.
        try (Connection h2 = TestDatabase.openDump(dir)) {
            execute(h2, "create table version (num bigint, rev bigint, tfactory_id bigint)");
        }
        ImportException e = assertThrows(ImportException.class, () -> DBImporter.doImport(dir, pg, TestDatabase.props(), 5L, 9L, true, true, true, true, null));
        assertEquals("Не удалось определить версию БД", e.getMessage());

        // Adding num 1 and rev 99 turns the error into the unsupported version v1.99, built as v,
        // num, a dot and rev.
        try (Connection h2 = TestDatabase.openDump(dir)) {
            execute(h2, "insert into version values (1, 99, 1)");
        }
        e = assertThrows(ImportException.class, () -> DBImporter.doImport(dir, pg, TestDatabase.props(), 5L, 9L, true, true, true, true, null));
        assertEquals("Версия БД v1.99 - не поддерживается системой", e.getMessage());
    }
}
