package ru.welrera.settings.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Properties;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;

import ru.welrera.settings.ProgressCallback;
import ru.welrera.settings.exporter.DBExporter;
import ru.welrera.settings.importer.DBImporter;

/**
 * Plays the part of the library's caller, a server holding a HikariCP pool: exports one factory,
 * tells the archive's version, unpacks it and imports it into another factory.
 * Arguments: JDBC URL, source factory id, target factory id, user id.
 */
public class ExportImportExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: ExportImportExample JDBC_URL SOURCE_FACTORY_ID TARGET_FACTORY_ID USER_ID");
            System.exit(2);
        }
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(args[0]);
        config.setAutoCommit(false);

        Properties props = new Properties();
        props.setProperty("export.h2.login", "sa");
        props.setProperty("export.h2.password", "");

        // dots come without a line end, messages of a known total with their step
        ProgressCallback print = (message, val, max) -> {
            if (max == 0) {
                System.out.print(message);
            } else {
                System.out.println(max > 0 ? message + " " + val + "/" + max : message);
            }
        };

        try (HikariDataSource pool = new HikariDataSource(config)) {
            File archive;
            try (Connection connection = pool.getConnection()) {
                archive = DBExporter.export(connection, props, Long.valueOf(args[1]), print);
            }
            System.out.println("archive " + archive + ", version " + DBImporter.getAbyssVersion(archive));

            Path dir = Files.createTempDirectory("abyss_import_");
            unpack(archive, dir);
            try (Connection connection = pool.getConnection()) {
                DBImporter.doImport(dir, connection, props, Long.valueOf(args[2]), Long.valueOf(args[3]),
                        true, true, true, true, print);
            }
        }
    }

    /**
     * Writes every entry of the archive into dir under its own name.
     */
    public static void unpack(File archive, Path dir) throws Exception {
        try (RandomAccessFileInStream in = new RandomAccessFileInStream(new RandomAccessFile(archive, "r"));
             IInArchive arch = SevenZip.openInArchive(null, in)) {
            for (ISimpleInArchiveItem item : arch.getSimpleInterface().getArchiveItems()) {
                try (FileOutputStream out = new FileOutputStream(dir.resolve(item.getPath()).toFile())) {
                    item.extractSlow(data -> {
                        try {
                            out.write(data);
                        } catch (IOException e) {
                            throw new SevenZipException(e);
                        }
                        return data.length;
                    });
                }
            }
        }
    }
}
