/*
 * Builds a fresh PostgreSQL database for each test, puts a few rows into factory 1 and its
 * neighbours, exports factory 1 and unpacks the archive into a temporary directory with
 * ExportImportExample.unpack, then reads the H2 dump back. The checks cover the progress messages,
 * the version row, which rows survive, the column list and how references to missing rows are
 * treated. A second test shows an unrecognised column type aborting the export.
 */
package ru.welrera.settings.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.welrera.settings.TestDatabase.execute;
import static ru.welrera.settings.TestDatabase.insert;
import static ru.welrera.settings.TestDatabase.rows;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.welrera.settings.TestDatabase;
import ru.welrera.settings.example.ExportImportExample;

class DBExporterIT {
    @TempDir
    Path dir;

    private Connection pg;

    @BeforeEach
    void createDatabase() throws Exception {
        // Rebuilt before every test, so the column added in one test never reaches another.
        pg = TestDatabase.create("abyss_export_it");
    }

    @AfterEach
    void close() throws Exception {
        pg.close();
    }

    @Test
    void exportsOneFactorysLiveRowsWithKeysAndVersion() throws Exception {
        long color = insert(pg, "insert into stock.tcolors (tfactory_id) values (1) returning id");
        // A deleted color of factory 1 and a color of factory 2, neither of which may reach the
        // dump.
        execute(pg, "insert into stock.tcolors (tfactory_id, del) values (1, true)",
                "insert into stock.tcolors (tfactory_id) values (2)");
        long supplier = insert(pg, "insert into contractors.tsuppliers (tfactory_id) values (1) returning id");
        // The write-off supplier id is 100 past the only supplier, so it points at no row.
        execute(pg, "insert into stock.tproperties (tfactory_id, outgo_tsupplier_id, write_off_tsupplier_id) values (1, "
                + supplier + ", " + (supplier + 100) + ")");
        // The type row has no factory id; the dump carries its npp 7 on the element, as
        // element_type_npp.
        long type = insert(pg, "insert into catalog.telement_types (npp) values (7) returning id");
        long element = insert(pg, "insert into settings.telements (tfactory_id, telement_type_id) values (1, " + type + ") returning id");
        long parent = insert(pg, "insert into settings.tparents (tfactory_id, parent_id) values (1, " + element + ") returning id");
        // A parent whose parent_id names no element; only the first parent appears in the dump.
        execute(pg, "insert into settings.tparents (tfactory_id, parent_id) values (1, " + (element + 100) + ")");

        List<String> progress = new ArrayList<>();
        ExportImportExample.unpack(DBExporter.export(pg, TestDatabase.props(), 1L, (message, val, max) -> progress.add(message)), dir);

        assertTrue(progress.containsAll(List.of("Извлечение данных", "Создание связей", "Сжатие базы данных")));
        try (Connection h2 = TestDatabase.openDump(dir)) {
            // Version 1.16 of factory 1, as num, rev and tfactory_id.
            assertEquals(List.of("1 16 1"), rows(h2, "select num, rev, tfactory_id from version"));
            assertEquals(List.of(color + " null null"), rows(h2, "select * from stock.tcolors"));
            // H2 reports the names upper-cased, and only these three columns exist in the dump's
            // tcolors.
            assertEquals(List.of("ID", "OUTSIDE_TCOLOR_ID", "INSIDE_TCOLOR_ID"), rows(h2,
                    "select column_name from information_schema.columns where table_schema = 'STOCK' and table_name = 'TCOLORS' order by ordinal_position"));
            // the dangling supplier id is set to null, the live one stays
            assertEquals(List.of(supplier + " null"), rows(h2, "select outgo_tsupplier_id, write_off_tsupplier_id from stock.tproperties"));
            assertEquals(List.of(String.valueOf(parent)), rows(h2, "select id from settings.tparents"));
            assertEquals(List.of(element + " 7"), rows(h2, "select id, element_type_npp from settings.telements"));
        }
    }

    @Test
    void unknownColumnTypeStopsTheExport() throws Exception {
        // An int4 column added to stock.tunits is enough to make the export fail with the exact
        // message checked below.
        execute(pg, "alter table stock.tunits add column amount int4");

        Exception e = assertThrows(Exception.class, () -> DBExporter.export(pg, TestDatabase.props(), 1L, null));
        assertEquals("Неизвестный тип: int4", e.getMessage());
    }
}
