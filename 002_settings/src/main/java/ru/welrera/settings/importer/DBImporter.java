/*
 * Detects the kind of an uploaded archive and, for an H2 database, picks and runs the matching
 * importer. getAbyssVersion looks only at entry names. doImport opens the H2 database with
 * auto-commit off so the importers' own commits and rollbacks set the transaction bounds. It reads
 * the version row and finds by reflection a class in this package that implements Importer and
 * carries a matching ImporterVersion. It then hands that class both connections and a flag telling
 * whether the database's factory id equals the caller's.
 */
package ru.welrera.settings.importer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;

import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;

import org.reflections.Reflections;

import ru.welrera.settings.AbyssVersion;
import ru.welrera.settings.ProgressCallback;

public class DBImporter {
    /**
     * Opens the archive with format auto-detection (null format) and classifies it by entry names
     * alone; returns null when neither layout is found.
     */
    public static AbyssVersion getAbyssVersion(File archive) throws Exception {
        try (RandomAccessFileInStream inputFile = new RandomAccessFileInStream(new RandomAccessFile(archive, "r")); IInArchive arch = SevenZip.openInArchive(null, inputFile)) {

            boolean hasServBase = false;
            boolean hasStock = false;
            boolean hasTemplate = false;
            boolean hasSettings = false;
            boolean hasH2 = false;

            for (ISimpleInArchiveItem item : arch.getSimpleInterface().getArchiveItems()) {
                String path = item.getPath();
                // These patterns accept the file at the archive root or inside a server folder,
                // with either slash and any case; for example, Server\Stock.MDB matches.
                if (path.matches("(?iu)^(server(/|\\\\))?servbase.mdb$")) {
                    hasServBase = true;
                }
                if (path.matches("(?iu)^(server(/|\\\\))?stock.mdb$")) {
                    hasStock = true;
                }
                if (path.matches("(?iu)^(server(/|\\\\))?template.mdb$")) {
                    hasTemplate = true;
                }
                if (path.matches("(?iu)^(server(/|\\\\))?settings.mdb$")) {
                    hasSettings = true;
                }
                // Unlike the patterns above, any path containing abyss.mv.db counts, in any
                // folder, and here case matters.
                if (path.contains("abyss.mv.db")) {
                    hasH2 = true;
                }
            }

            // An H2 file decides the result even when all four mdb files are present too.
            if (hasH2) {
                return AbyssVersion.V6_1;
            }
            if (hasServBase && hasStock && hasTemplate && hasSettings) {
                return AbyssVersion.V5_7;
            }
        }

        return null;
    }

    /**
     * Returns num, rev and tfactory_id from the first row of the version table; further rows are
     * ignored, and a SQL NULL reads as 0.
     */
    private static long[] getDBVersion(Connection h2Connection) throws Exception {
        try (Statement st = h2Connection.createStatement()) {
            st.execute("select * from version");
            try (ResultSet rs = st.getResultSet()) {
                if (rs.next()) {
                    return new long[]{rs.getLong("num"), rs.getLong("rev"), rs.getLong("tfactory_id")};
                } else {
                    throw new ImportException("Не удалось определить версию БД");
                }
            }
        }
    }

    private static boolean checkImporterVersion(Class<?> clazz, String version) {
        ImporterVersion[] vs = clazz.getAnnotationsByType(ImporterVersion.class);

        if (vs != null) {
            for (ImporterVersion v : vs) {
                if (v.value().equalsIgnoreCase(version)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void doImport(Path h2DB, Connection pgConnection, Properties props, Long factoryId, Long userId,
                                boolean isLoadPrices, boolean isLoadConsistRemains, boolean isLoadContractors,
                                boolean isLoad1C, ProgressCallback callback)
            throws Exception {
        org.h2.Driver.load();
        try {
            try (Connection h2 = DriverManager.getConnection("jdbc:h2:" + h2DB + "/abyss;TRACE_LEVEL_FILE=4", props.getProperty("export.h2.login"), props.getProperty("export.h2.password"))) {
                h2.setAutoCommit(false);

                Importer importer = null;
                long[] version = getDBVersion(h2);
                // For example, num 1 and rev 12 give 1.12, matched by ImporterV112; rev 10 gives
                // 1.10, which picks ImporterV110 and never ImporterV11.
                String ver = version[0] + "." + version[1];

                Reflections reflections = new Reflections(DBImporter.class.getPackage().getName());
                Set<Class<?>> importers = reflections.getTypesAnnotatedWith(ImporterVersion.class);
                if (importers != null) {
                    // importers with several versions carry only the container annotation
                    Set<Class<?>> versionedImporters = reflections.getTypesAnnotatedWith(ImporterVersions.class);
                    if (versionedImporters != null) {
                        importers.addAll(versionedImporters);
                    }

                    for (Class<?> clazz : importers) {
                        // Only a class that implements Importer counts, and newInstance needs an
                        // accessible no-argument constructor; if two classes match, the last one
                        // iterated wins.
                        if (Importer.class.isAssignableFrom(clazz) && checkImporterVersion(clazz, ver)) {
                            importer = (Importer) clazz.newInstance();
                        }
                    }
                }

                if (importer == null) {
                    throw new ImportException("Версия БД v" + ver + " - не поддерживается системой");
                } else {
                    if (callback != null) {
                        callback.setProgress("Версия БД: " + ver, 0, -1);
                    }
                    // isOwnFactory compares factoryId with the database's tfactory_id by value, so
                    // factoryId must not be null here.
                    importer.doImport(h2, pgConnection, factoryId, userId, factoryId.equals(version[2]), isLoadPrices, isLoadConsistRemains, isLoadContractors, isLoad1C, callback);
                }
            }
        } finally {
            // The unload runs even when detection or the import throws.
            org.h2.Driver.unload();
        }
    }
}
