/*
 * Gives the integration tests a PostgreSQL database rebuilt from src/main/sql/abyss.sql, the H2
 * login properties the library reads, a connection to an unpacked H2 dump, and helpers that run
 * statements or read rows as text. execute and rows commit after their work, so a test can mix
 * writes and reads on one connection with auto-commit off and each step sees the one before.
 */
package ru.welrera.settings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * Test databases made from the schema file on the local PostgreSQL, and H2 dumps.
 */
public final class TestDatabase {
    /**
     * The host can be changed with -Dpg.host; port 5432 and the user postgres stay fixed in url.
     */
    private static final String HOST = System.getProperty("pg.host", "127.0.0.1");

    private TestDatabase() {
    }

    public static String url(String database) {
        return "jdbc:postgresql://" + HOST + ":5432/" + database + "?user=postgres";
    }

    /**
     * Creates the database afresh from abyss.sql and connects to it with auto-commit off, as the
     * library's callers do.
     */
    public static Connection create(String database) throws Exception {
        // Dropping and creating go through the postgres maintenance database, since a database
        // cannot be dropped while it is in use; with (force) also ends other sessions on it, and
        // the name is spliced into the SQL, so it must be a plain identifier.
        try (Connection admin = DriverManager.getConnection(url("postgres"));
             Statement st = admin.createStatement()) {
            st.execute("drop database if exists " + database + " with (force)");
            st.execute("create database " + database);
        }
        Connection connection = DriverManager.getConnection(url(database));
        try (Statement st = connection.createStatement()) {
            // The path is relative to the working directory, so tests run from the module's
            // folder; the script runs while auto-commit is still on, so the schema is committed
            // before the caller gets the connection.
            st.execute(new String(Files.readAllBytes(Paths.get("src/main/sql/abyss.sql")), StandardCharsets.UTF_8));
        }
        connection.setAutoCommit(false);
        return connection;
    }

    public static Properties props() {
        Properties props = new Properties();
        props.setProperty("export.h2.login", "sa");
        props.setProperty("export.h2.password", "");
        return props;
    }

    public static Connection openDump(Path dir) throws Exception {
        Properties info = new Properties();
        info.setProperty("user", "sa");
        info.setProperty("password", "");
        // The H2 database lives at dir/abyss, stored as abyss.mv.db, with the same sa login and
        // empty password as props.
        Connection h2 = org.h2.Driver.load().connect("jdbc:h2:" + dir + "/abyss", info);
        h2.setAutoCommit(false);
        return h2;
    }

    public static void execute(Connection connection, String... sql) throws Exception {
        try (Statement st = connection.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
        connection.commit();
    }

    /**
     * Each row as its values joined by spaces.
     */
    public static List<String> rows(Connection connection, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringJoiner row = new StringJoiner(" ");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A SQL NULL becomes the text "null", which the tests' expected strings rely
                    // on.
                    row.add(String.valueOf(rs.getObject(i)));
                }
                rows.add(row.toString());
            }
        }
        connection.commit();
        return rows;
    }

    /**
     * Runs an insert ending in "returning id" and gives the id.
     */
    public static long insert(Connection connection, String sql) throws Exception {
        // Only the first column of the first row is read: a result of "42" gives 42.
        return Long.parseLong(rows(connection, sql).get(0));
    }
}
