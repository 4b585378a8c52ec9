/*
 * Builds tiny zip archives in a temporary directory and checks that DBImporter.getAbyssVersion
 * decides the version from entry names and paths alone: an abyss.mv.db entry gives V6_1, the four
 * mdb files at the root or all under server/ give V5_7, and three files, or one of the four in
 * another folder, give null.
 */
package ru.welrera.settings.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.welrera.settings.AbyssVersion;

class AbyssVersionTest {
    @TempDir
    Path dir;

    /**
     * Each entry holds a single byte, so only its name can matter.
     */
    private File zip(String name, String... entries) throws Exception {
        File file = dir.resolve(name).toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(1);
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    void h2DumpIsV61() throws Exception {
        assertEquals(AbyssVersion.V6_1, DBImporter.getAbyssVersion(zip("h2.zip", "abyss.mv.db")));
    }

    @Test
    void fourMdbFilesAreV57AtRootOrUnderServer() throws Exception {
        assertEquals(AbyssVersion.V5_7, DBImporter.getAbyssVersion(
                zip("root.zip", "servbase.mdb", "stock.mdb", "template.mdb", "settings.mdb")));
        // The test expects ServBase.mdb under server/ to count like servbase.mdb.
        assertEquals(AbyssVersion.V5_7, DBImporter.getAbyssVersion(
                zip("server.zip", "server/ServBase.mdb", "server/stock.mdb", "server/template.mdb", "server/settings.mdb")));
        assertNull(DBImporter.getAbyssVersion(zip("three.zip", "servbase.mdb", "stock.mdb", "template.mdb")));
        assertNull(DBImporter.getAbyssVersion(
                zip("deeper.zip", "x/servbase.mdb", "stock.mdb", "template.mdb", "settings.mdb")));
    }
}
