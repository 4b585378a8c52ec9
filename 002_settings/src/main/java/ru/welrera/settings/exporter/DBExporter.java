/*
 * Copies a fixed set of PostgreSQL tables for one factory into a temporary H2 database, then packs
 * that database's files into a 7z archive and returns it. The export method drives everything. It
 * writes a version table through writeVersion. It then calls exportTable for every EXPORT_TABLES
 * entry, which reads the factory's non-deleted rows and builds the matching H2 table through
 * createH2Table, getPKey and castType. Only after every table is filled does a second pass call
 * createFKey per table, so that referenced tables exist and dangling rows can be removed before
 * constraints are added. Both connections are driven with explicit commit and rollback.
 */
package ru.welrera.settings.exporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import net.sf.sevenzipjbinding.IOutCreateArchive7z;
import net.sf.sevenzipjbinding.IOutCreateCallback;
import net.sf.sevenzipjbinding.IOutItem7z;
import net.sf.sevenzipjbinding.ISequentialInStream;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.OutItemFactory;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream;

import org.h2.Driver;
import org.postgresql.util.PGobject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.welrera.settings.ProgressCallback;

/**
 * All members are static and the class keeps no per-call state, so concurrent exports share only
 * the logger and the table list.
 */
public class DBExporter {

  private static Logger logger = LoggerFactory.getLogger(DBExporter.class);

  /**
   * ID is kept as the key column; each of the seven names below it is skipped by createH2Table,
   * and exportTable filters rows on TFACTORY_ID and DEL before those columns are dropped.
   */
  private static final transient String ID = "id";
  private static final transient String DEL = "del";
  private static final transient String SLAVE_ID = "slave_id";
  private static final transient String DATE_CREATE = "date_create";
  private static final transient String DATE_UPDATE = "date_update";
  private static final transient String LAST_TUSER_ID = "last_tuser_id";
  private static final transient String TFACTORY_ID = "tfactory_id";
  private static final transient String TWORK_NUM_ID = "twork_num_id";

  /**
   * Entries are "schema.table" in lower case. export splits each one at the dot, and createFKey
   * checks referenced tables against this list with a case-sensitive contains. The list order sets
   * the order of both passes and of the progress steps. Double-brace initialisation makes this an
   * anonymous ArrayList subclass, which is why it declares a serialVersionUID.
   */
  private static final List<String> EXPORT_TABLES = new ArrayList<String>() {
    private static final long serialVersionUID = 1473786915022151125L;

    {
    // accessories
    add("accessories.taccessories");
    add("accessories.talways");
    add("accessories.tapp_types");
    add("accessories.tcalculated");
    add("accessories.tcells");
    add("accessories.tcells_always");
    add("accessories.tcells_calculated");
    add("accessories.tgroups");
    add("accessories.tlocations");
    add("accessories.tranges");
    add("accessories.tranges_calculated");
    add("accessories.ttypes");
    // catalog
    add("catalog.taccount_numbers");
    add("catalog.tcalc_types");
    add("catalog.tcertificate_product_types");
    add("catalog.tdocuments");
    add("catalog.tpayments");
    add("catalog.tproduct_types");
    add("catalog.tservices");
    // scheduling
    add("scheduling.tstage_properties");
    add("scheduling.tstage_schedules");
    // config
    add("config.tcurrency_names");
    // contractors
    add("contractors.taddresses");
    add("contractors.tbanks");
    add("contractors.tcategories");
    add("contractors.tcustomers");
    add("contractors.tdirections");
    add("contractors.tdocuments");
    add("contractors.tnotes");
    add("contractors.tsupplier_prices");
    add("contractors.tsuppliers");
    // factory
    add("factory.tscript_materials");
    // logistics
    add("logistics.tbrigades");
    add("logistics.tdirection_timetables");
    add("logistics.tdirections");
    add("logistics.tdistances");
    add("logistics.tmeasurers");
    add("logistics.tplatforms");
    add("logistics.tregions");
    add("logistics.troutes");
    add("logistics.ttransport_marks");
    add("logistics.ttransports");
    // orders
    add("orders.tdaytime_task");
    add("orders.tmarker_types");
    // settings
    add("settings.taccessories");
    add("settings.taccessory_connection_catalog_names");
    add("settings.taccessory_connection_elements");
    add("settings.taccessory_connection_groups");
    add("settings.taccessory_connection_types");
    add("settings.taccessory_groups");
    add("settings.taccessory_subgroups");
    add("settings.tcatalog_changes");
    add("settings.tcatalog_elements");
    add("settings.tcatalog_names");
    add("settings.tchanges");
    add("settings.tclearance_groups");
    add("settings.tcorrection_groups");
    add("settings.tcnc");
    add("settings.tcnc_codes");
    add("settings.tcomment_elements");
    add("settings.tcomment_notes");
    add("settings.tcomments");
    add("settings.tconnections");
    add("settings.tconnection_elements");
    add("settings.tconstruct_elements");
    add("settings.tconstruct_types");
    add("settings.tconstructs");
    add("settings.telements");
    add("settings.tfindings");
    add("settings.tlimits");
    add("settings.tmaterials");
    add("settings.tparents");
    add("settings.tprice_lists");
    add("settings.tprices");
    add("settings.tprocessing_cnc");
    add("settings.tproperties_arc_frames");
    add("settings.tproperties_glazings");
    add("settings.tproperties_imposts");
    add("settings.tproperties_layouts");
    add("settings.tproperties_leafs");
    add("settings.tproperties_moreovers");
    add("settings.tproperties_rect_frames");
    add("settings.tproperties_round_frames");
    add("settings.ttechnologies");
    // stock
    add("stock.talternative_articles");
    add("stock.tcolor_bindings");
    add("stock.tcolor_binding_names");
    add("stock.tcolor_change_groups");
    add("stock.tcolor_groups");
    add("stock.tcolor_groups_ext");
    add("stock.tcolor_names");
    add("stock.tcolor_standarts");
    add("stock.tcolors");
    add("stock.tconnection_groups");
    add("stock.tconsist_remains");
    add("stock.tgroups");
    add("stock.tmaterial_type_groups");
    add("stock.tmaterial_types");
    add("stock.tmaterials");
    add("stock.tproperties");
    add("stock.tscript_steps");
    add("stock.tscripts");
    add("stock.ttask_cnc");
    add("stock.tcnc_macros");
    add("stock.ttask_finished_goods");
    add("stock.ttasks");
    add("stock.ttechnologies");
    add("stock.tunits");
    }
  };

  /**
   * Loads the first release.properties on the classpath whose URL path contains "abyss-export",
   * then stores its build number and revision with the factory id in a one-row H2 table.
   * export_date is filled by the H2 default. A missing property is concatenated as the text null,
   * which the insert stores as SQL NULL.
   */
  private static void writeVersion(Connection h2Connect, Long factoryId) throws Exception {
    Properties prop = new Properties();
    // read version
    Enumeration<URL> systemResources = DBExporter.class.getClassLoader().getResources("release.properties");
    logger.debug("search config file 'release.properties'");
    while (systemResources.hasMoreElements()) {
      URL url = systemResources.nextElement();
      logger.debug(url.getPath());
      // Other release.properties resources on the classpath are ignored; the break leaves the loop
      // once the first match is loaded, and its stream is closed on the way out.
      if (url.getPath().contains("abyss-export")) {
        try (InputStream is = url.openStream()) {
          prop.load(is);
          break;
        }
      }
    }
    // Also thrown when the matching file loads but contains no entries.
    if (prop.isEmpty()) throw new Exception("Не найден файл конфигурации выгрузки");
    // Both statements go in one batch and one commit; on failure the H2 transaction is rolled back
    // so the connection stays usable, and the error propagates to export.
    try (Statement st = h2Connect.createStatement()) {
      st.addBatch("CREATE TABLE version (num BIGINT, rev BIGINT, tfactory_id BIGINT, export_date TIMESTAMP default now())");
      st.addBatch("INSERT INTO version (num, rev, tfactory_id) VALUES ("+prop.getProperty("build.number")+", "+prop.getProperty("build.revision")+","+factoryId+")");
      st.executeBatch();
      h2Connect.commit();
    } catch(Exception ex) {
      h2Connect.rollback();
      throw ex;
    }
  }

  /**
   * Maps a PostgreSQL type name to an H2 column type after lower-casing it and stripping double
   * quotes, so "\"Int8\"" becomes int8 and then bigint. Any type not listed, such as int4, numeric
   * or timestamptz, throws. A table with such a column cannot be exported until a case is added
   * here.
   */
  private static String castType(String pgType) throws Exception {
    switch(pgType.toLowerCase().replace("\"","")) {
      case "int8":
      case "bigserial":
        return "bigint";
      case "bool":
        return "boolean";
      case "timestamp":
        return "timestamp";
      case "float8":
        return "double precision";
      // The listed schema-qualified names are enum-like database types; they become varchar, and
      // exportTable turns their PGobject values into strings to match.
      case "varchar":
      // custom database types stored as varchar
      case "accessories.calc_type":
      case "accessories.calc_side":
      case "catalog.element_type_group":
      case "catalog.delivery_type":
      case "catalog.operation_type":
      case "scheduling.stage_type":
      case "scheduling.start_type":
      case "scheduling.day_type":
      case "contractors.contractor_type":
      case "contractors.legal_type":
      case "factory.saw_type":
      case "settings.angle_type":
      case "settings.arc_type":
      case "settings.arc_def_type":
      case "settings.geometry_type":
      case "settings.orientation":
      case "settings.limit_type":
      case "settings.mark_type":
      case "settings.open_type":
      case "settings.price_calc_type":
      case "settings.price_unit_type":
      case "settings.side_type":
      case "stock.debit_type":
      case "stock.currency_type":
      case "stock.place_type":
      case "stock.price_type":
      case "stock.rate_type":
      case "stock.report_type":
      case "stock.report_calc_type":
      case "stock.report_elements_type":
      case "stock.side_type":
      case "stock.task_type":
        return "varchar";
    }
    throw new Exception("Неизвестный тип: " + pgType);
  }

  /**
   * Builds and runs CREATE TABLE for one exported table from PostgreSQL column metadata, dropping
   * the service columns. The key comes from getPKey. It returns the kept column names in metadata
   * order; exportTable binds insert parameters in exactly that order, so the two lists must stay
   * aligned.
   */
  private static List<String> createH2Table(Connection pgConnect, Connection h2Connect, String schemaName, String tableName) throws Exception {
    List<String> types = new ArrayList<>();
    List<String> columns = new ArrayList<>();
    StringBuilder sql = new StringBuilder()
            .append("create table ")
            .append(schemaName).append(".").append(tableName)
            .append(" (");
    DatabaseMetaData metaData = pgConnect.getMetaData();
    // Called before any DDL, so a table without a matching unique index fails here and nothing is
    // created in H2 for it.
    String pkey = getPKey(pgConnect, schemaName, tableName);
    try (ResultSet rs = metaData.getColumns(null, schemaName, tableName, null)) {
      while (rs.next()) {
        String colName = rs.getString("COLUMN_NAME");
        if (DEL.equals(colName) ||
                DATE_CREATE.equals(colName) ||
                DATE_UPDATE.equals(colName) ||
                LAST_TUSER_ID.equals(colName) ||
                TFACTORY_ID.equals(colName) ||
                SLAVE_ID.equals(colName) ||
                TWORK_NUM_ID.equals(colName)) continue;
        String typeName = rs.getString("TYPE_NAME");
        columns.add(colName);
        types.add(typeName);
        // Only columns that PostgreSQL reports as nullable stay nullable; all others get not null,
        // so the inserted data must satisfy the same rule.
        boolean isNullable = "YES".equalsIgnoreCase(rs.getString("IS_NULLABLE"));
        // The interval column of settings.tcnc is written as a quoted upper-case identifier
        // instead of a bare name. The COMMENT ON COLUMN statement below must use the same form to
        // find it.
        if ("SETTINGS".equalsIgnoreCase(schemaName) && "TCNC".equalsIgnoreCase(tableName) && "interval".equalsIgnoreCase(colName)) {
          sql.append("\"").append(colName.toUpperCase()).append("\"");
        } else {
          sql.append(colName);
        }
        sql.append(" ")
                .append(castType(typeName))
                .append(isNullable ? "" : " not null")
                .append(", ");
      }
      // settings.telements gets one extra trailing column, element_type_npp, that does not exist
      // in PostgreSQL. exportTable supplies it through a join with the same alias, and since
      // values are read by name, the alias and this name must match.
      if ("SETTINGS".equalsIgnoreCase(schemaName) && "TELEMENTS".equalsIgnoreCase(tableName)) {
        String colName = "element_type_npp";
        String typeName = "int8";
        columns.add(colName);
        types.add(typeName);
        sql.append(colName)
                .append(" ")
                .append(castType(typeName))
                .append(", ");
      }
      // Every column clause ends with ", ", so the key clause always follows a comma. For example,
      // columns id and name with key id give "create table s.t (id bigint not null, name varchar,
      // PRIMARY KEY(id))".
      sql.append("PRIMARY KEY(").append(pkey).append("))");
    }
    try (Statement st = h2Connect.createStatement()) {
      logger.debug("create table " + schemaName + "." + tableName);
      // The schema is created on demand because several tables share one schema and the first of
      // them to run must create it.
      st.addBatch("CREATE SCHEMA IF NOT EXISTS " + schemaName);
      st.addBatch(sql.toString());
      // When the key from getPKey is not plain id, for instance "id, code", a separate unique
      // index keeps id unique and indexed so that foreign keys can still reference it.
      if (!ID.equals(pkey)) {
        st.addBatch(new StringBuilder()
                .append("CREATE UNIQUE INDEX ON ").append(schemaName).append(".").append(tableName)
                .append(" (").append(ID).append(")")
                .toString());
      }
      // Each column's comment records its original PostgreSQL type name. For example, a column of
      // type stock.debit_type is created as varchar and commented 'stock.debit_type', which keeps
      // the source type visible in the H2 file.
      for (int i = 0; i < types.size(); i++) {
        if ("SETTINGS".equalsIgnoreCase(schemaName) && "TCNC".equalsIgnoreCase(tableName) && "interval".equalsIgnoreCase(columns.get(i))) {
          st.addBatch("COMMENT ON COLUMN " + schemaName + "." + tableName + ".\"" + columns.get(i).toUpperCase() + "\" IS '" + types.get(i) + "'");
        } else {
          st.addBatch("COMMENT ON COLUMN " + schemaName + "." + tableName + "." + columns.get(i) + " IS '" + types.get(i) + "'");
        }
      }
      st.executeBatch();
      h2Connect.commit();
    } catch(Exception ex) {
      h2Connect.rollback();
      throw ex;
    }
    return columns;
  }

  /**
   * Only cascade and set-null rules produce a clause; any other rule returns an empty string, so
   * the constraint gets H2's default behaviour for that action.
   */
  private static String castRule(String actionType, int rule) {
    switch(rule) {
      case DatabaseMetaData.importedKeyCascade:
        return actionType + " CASCADE";
      case DatabaseMetaData.importedKeySetNull:
        return actionType + " SET NULL";
    }
    return "";
  }

  /**
   * Queues, but does not run, the statements for one constraint. Dangling references, meaning
   * values with no matching row among the exported rows, are handled first so that the ALTER TABLE
   * does not fail on existing data. With a cascade delete rule such rows are deleted; with
   * set-null the column is nulled. Any other delete rule gets no cleanup.
   */
  private static void createFKey(Statement st, String fkName, String pkTableName, String fkTableName, String pkColumnName, String fkColumnName, int updRule, int delRule) throws Exception {
    if (delRule == DatabaseMetaData.importedKeyCascade) {
      st.addBatch("delete from " + fkTableName + " fk where fk." + fkColumnName + " is not null and not exists(select 1 from " + pkTableName + " pk where pk." + pkColumnName + " = fk." + fkColumnName + ")");
    }
    if (delRule == DatabaseMetaData.importedKeySetNull) {
      st.addBatch("update " + fkTableName + " fk set " + fkColumnName + " = null where fk." + fkColumnName + " is not null and not exists(select 1 from " + pkTableName + " pk where pk." + pkColumnName + " = fk." + fkColumnName + ")");
    }

    // Example: supplier column outgo_tsupplier_id with update cascade and delete set-null yields
    // "... REFERENCES contractors.tsuppliers(id) ON DELETE SET NULL ON UPDATE CASCADE", after the
    // queued update has nulled values such as 42 that have no exported supplier.
    String sql = "ALTER TABLE " + fkTableName +
            " ADD CONSTRAINT " + fkName +
            " FOREIGN KEY (" + fkColumnName + ")" +
            " REFERENCES " + pkTableName + "(" + pkColumnName + ") " + castRule("ON DELETE", delRule) + " " + castRule("ON UPDATE", updRule);

    st.addBatch(sql);
  }

  /**
   * Recreates one table's PostgreSQL foreign keys in H2 and adds the table-specific constraints
   * and cleanups that the metadata does not provide. Everything is queued on one statement and run
   * as one batch, so each cleanup runs before the constraint queued after it. It returns a counter
   * that export sums for its log.
   */
  private static int createFKey(Connection pgConnect, Connection h2Connect, String schemaName, String tableName) throws Exception {
    int ret = 0;
    DatabaseMetaData metaData = pgConnect.getMetaData();
    try {
      try(ResultSet rs = metaData.getImportedKeys(null, schemaName, tableName)) {
        try(Statement st = h2Connect.createStatement()) {
          logger.debug("create foreign keys for " + schemaName + "." + tableName);
          while (rs.next()) {
            // get primary table
            String pkTableName = rs.getString("pktable_schem") + "." + rs.getString("pktable_name");
            // A reference to a table outside the export set throws, so adding a table to the list
            // also means adding every table it references, except the three skipped below.
            if (!EXPORT_TABLES.contains(pkTableName)) {
              // References to these three tables are skipped without a constraint; the tfactory_id
              // and twork_num_id columns are not exported at all.
              if ("core.tfactories".equalsIgnoreCase(pkTableName) ||
                      "catalog.telement_types".equalsIgnoreCase(pkTableName) ||
                      "logistics.twork_nums".equalsIgnoreCase(pkTableName)) {
                continue;
              } else {
                throw new Exception(pkTableName + " not in export set");
              }
            }
            // get foreign key table
            String fkTableName = rs.getString("fktable_schem") + "." + rs.getString("fktable_name");
            createFKey(st,
                    rs.getString("fk_name"),
                    pkTableName,
                    fkTableName,
                    rs.getString("pkcolumn_name"),
                    rs.getString("fkcolumn_name"),
                    rs.getInt("update_rule"),
                    rs.getInt("delete_rule"));
            ret++;
          }

          // parent_id may point to either settings.telements or settings.tcatalog_names, so no
          // single foreign key fits. Rows with a null parent, or a parent found in neither table,
          // are deleted instead.
          if ("settings".equalsIgnoreCase(schemaName) && "tparents".equalsIgnoreCase(tableName)) {
            // fix orphan records
            st.addBatch("delete from settings.tparents fk where fk.parent_id is null or not (exists(select 1 from settings.telements pk where pk.id = fk.parent_id) or exists(select 1 from settings.tcatalog_names pk where pk.id = fk.parent_id))");
          }

          // These seven supplier columns of stock.tproperties get constraints built here with
          // delete set-null and update cascade. Their dangling values are nulled rather than their
          // rows deleted, and ret grows by the same seven.
          if ("stock".equalsIgnoreCase(schemaName) && "tproperties".equalsIgnoreCase(tableName)) {
            // set dangling supplier references to null
            createFKey(st,
                    "tproperties_outgo_supplier_fk",
                    "contractors.tsuppliers",
                    "stock.tproperties",
                    "id",
                    "outgo_tsupplier_id",
                    DatabaseMetaData.importedKeyCascade,
                    DatabaseMetaData.importedKeySetNull);
            createFKey(st,
                    "tproperties_outgo_recipient_fk",
                    "contractors.tsuppliers",
                    "stock.tproperties",
                    "id",
                    "outgo_trecipient_id",
                    DatabaseMetaData.importedKeyCascade,
                    DatabaseMetaData.importedKeySetNull);
            createFKey(st,
                    "tproperties_outgo_recycler_fk",
                    "contractors.tsuppliers",
                    "stock.tproperties",
                    "id",
                    "outgo_trecycler_id",
                    DatabaseMetaData.importedKeyCascade,
                    DatabaseMetaData.importedKeySetNull);
            createFKey(st,
                    "tproperties_blank_supplier_fk",
                    "contractors.tsuppliers",
                    "stock.tproperties",
                    "id",
                    "blank_tsupplier_id",
                    DatabaseMetaData.importedKeyCascade,
                    DatabaseMetaData.importedKeySetNull);
            createFKey(st,
                    "tproperties_incoming_recipient_fk",
                    "contractors.tsuppliers",
                    "stock.tproperties",
                    "id",
                    "incoming_trecipient_id",
                    DatabaseMetaData.importedKeyCascade,
                    DatabaseMetaData.importedKeySetNull);
            createFKey(st,
                    "tproperties_write_off_supplier_fk",
                    "contractors.tsuppliers",
                    "stock.tproperties",
                    "id",
                    "write_off_tsupplier_id",
                    DatabaseMetaData.importedKeyCascade,
                    DatabaseMetaData.importedKeySetNull);
            createFKey(st,
                    "tproperties_write_off_recipient_fk",
                    "contractors.tsuppliers",
                    "stock.tproperties",
                    "id",
                    "write_off_trecipient_id",
                    DatabaseMetaData.importedKeyCascade,
                    DatabaseMetaData.importedKeySetNull);
            ret+=7;
          }

          if ("contractors".equalsIgnoreCase(schemaName)) {
            // The supplier price constraint uses cascade for both rules, so its queued cleanup
            // deletes price rows whose supplier was not exported.
            if ("tsupplier_prices".equalsIgnoreCase(tableName)) {
              createFKey(st,
                      "tsupplier_prices_supplier_fk",
                      "contractors.tsuppliers",
                      "contractors.tsupplier_prices",
                      "id",
                      "tsupplier_id",
                      DatabaseMetaData.importedKeyCascade,
                      DatabaseMetaData.importedKeyCascade);
              ret++;
            }
            // tcounterparty_id may name either a customer or a supplier, so no constraint is
            // added; rows matching neither are removed. The same applies to tdirections below.
            if ("taddresses".equalsIgnoreCase(tableName)) {
              // fix orphan records
              st.addBatch("delete from contractors.taddresses a where not exists(select 1 from contractors.tcustomers c where c.id = a.tcounterparty_id) and not exists(select 1 from contractors.tsuppliers s where s.id = a.tcounterparty_id)");
              ret+=2;
            }
            if ("tdirections".equalsIgnoreCase(tableName)) {
              // fix orphan records
              st.addBatch("delete from contractors.tdirections d where not exists(select 1 from contractors.tcustomers c where c.id = d.tcounterparty_id) and not exists(select 1 from contractors.tsuppliers s where s.id = d.tcounterparty_id)");
              ret+=2;
            }
          }

          // Each listed accessories table has a trecipient_id column pointing at suppliers,
          // handled like the stock.tproperties columns, with one constraint per table.
          if ("accessories".equalsIgnoreCase(schemaName)) {
            // set dangling supplier references to null
            if ("talways".equalsIgnoreCase(tableName)) {
              createFKey(st,
                      "talways_recipient_fk",
                      "contractors.tsuppliers",
                      "accessories.talways",
                      "id",
                      "trecipient_id",
                      DatabaseMetaData.importedKeyCascade,
                      DatabaseMetaData.importedKeySetNull);
              ret++;
            }
            if ("tcalculated".equalsIgnoreCase(tableName)) {
              createFKey(st,
                      "tcalculated_recipient_fk",
                      "contractors.tsuppliers",
                      "accessories.tcalculated",
                      "id",
                      "trecipient_id",
                      DatabaseMetaData.importedKeyCascade,
                      DatabaseMetaData.importedKeySetNull);
              ret++;
            }
            if ("tcells_always".equalsIgnoreCase(tableName)) {
              createFKey(st,
                      "tcells_always_recipient_fk",
                      "contractors.tsuppliers",
                      "accessories.tcells_always",
                      "id",
                      "trecipient_id",
                      DatabaseMetaData.importedKeyCascade,
                      DatabaseMetaData.importedKeySetNull);
              ret++;
            }
            if ("tcells_calculated".equalsIgnoreCase(tableName)) {
              createFKey(st,
                      "tcells_calculated_recipient_fk",
                      "contractors.tsuppliers",
                      "accessories.tcells_calculated",
                      "id",
                      "trecipient_id",
                      DatabaseMetaData.importedKeyCascade,
                      DatabaseMetaData.importedKeySetNull);
              ret++;
            }
            if ("tgroups".equalsIgnoreCase(tableName)) {
              createFKey(st,
                      "tgroups_recipient_fk",
                      "contractors.tsuppliers",
                      "accessories.tgroups",
                      "id",
                      "trecipient_id",
                      DatabaseMetaData.importedKeyCascade,
                      DatabaseMetaData.importedKeySetNull);
              ret++;
            }
            if ("tranges_calculated".equalsIgnoreCase(tableName)) {
              createFKey(st,
                      "tranges_calculated_recipient_fk",
                      "contractors.tsuppliers",
                      "accessories.tranges_calculated",
                      "id",
                      "trecipient_id",
                      DatabaseMetaData.importedKeyCascade,
                      DatabaseMetaData.importedKeySetNull);
              ret++;
            }
          }

          // On success both connections are committed. On any failure both are rolled back and the
          // error propagates, which stops the export; the finally clause still logs the counter.
          st.executeBatch();
          pgConnect.commit();
          h2Connect.commit();
        }
      }
    } catch(Exception ex) {
      pgConnect.rollback();
      h2Connect.rollback();
      throw ex;
    } finally {
      logger.debug(ret + " foreign keys created " + schemaName + "." + tableName);
    }
    return ret;
  }

  /**
   * Takes the key columns from the unique index on the table whose name matches 'slave_uniq'
   * (case-insensitive regex), in index column order. Quotes are trimmed, tfactory_id is left out
   * and slave_id is renamed to id. For example, an index on (tfactory_id, slave_id) yields "id".
   */
  private static String getPKey(Connection pgConnect, String schemaName, String tableName) throws Exception {
    String sql = "SELECT string_agg(replace(trim(both '\"' from pg_catalog.pg_get_indexdef(ci.oid, (i.keys).n, false)), ?, ?), ', ' order by (i.keys).n)\n" +
            "FROM pg_catalog.pg_class ct\n" +
            "JOIN pg_catalog.pg_namespace n ON ct.relnamespace = n.oid\n" +
            "JOIN (SELECT i.indexrelid, i.indrelid, i.indisunique, information_schema._pg_expandarray(i.indkey) AS keys FROM pg_catalog.pg_index i) i ON (ct.oid = i.indrelid)\n" +
            "JOIN pg_catalog.pg_class ci ON ci.oid = i.indexrelid\n" +
            "WHERE n.nspname = ? AND ct.relname = ? AND i.indisunique and ci.relname ~* 'slave_uniq'\n" +
            "and trim(both '\"' from pg_catalog.pg_get_indexdef(ci.oid, (i.keys).n, false)) <> ?";
    try(PreparedStatement st = pgConnect.prepareStatement(sql)) {
      st.setString(1, SLAVE_ID);
      st.setString(2, ID);
      st.setString(3, schemaName);
      st.setString(4, tableName);
      st.setString(5, TFACTORY_ID);
      // string_agg without GROUP BY always returns one row, so when no index matches, that row
      // holds null and the exception below is thrown.
      try(ResultSet rs = st.executeQuery()) {
        if (rs.next() && rs.getString(1) != null) {
          return rs.getString(1);
        } else {
          throw new Exception("Не найден primary key у таблицы " + schemaName + "." + tableName);
        }
      }
    }
  }

  /**
   * Copies one table's rows for the factory, excluding rows flagged DEL. "only" limits the select
   * to that table and leaves out inheriting child tables. For settings.telements, a left join adds
   * the element type's npp. The H2 table is created after the query runs, then filled by
   * name-based reads so that dropped columns are simply not read.
   */
  private static void exportTable(Connection pgConnect, Connection h2Connect, String schemaName, String tableName, Long factoryId)  throws Exception {
    StringBuilder sql;
    // customize the select statement
    if ("SETTINGS".equalsIgnoreCase(schemaName) && "TELEMENTS".equalsIgnoreCase(tableName)) {
      sql = new StringBuilder()
              .append("select e.*, et.npp as element_type_npp from SETTINGS.TELEMENTS e " +
                      "left join catalog.telement_types et on et.id = e.telement_type_id " +
                      "where e.").append(TFACTORY_ID).append("=? and not e.").append(DEL);
    } else {
      sql = new StringBuilder()
              .append("select * from only ").append(schemaName + "." + tableName)
              .append(" where ").append(TFACTORY_ID).append("=? and not ").append(DEL);
    }
    try(PreparedStatement stmt = pgConnect.prepareStatement(sql.toString())) {
      stmt.setObject(1, factoryId);
      // The PostgreSQL driver honours a fetch size only while autocommit is off; then rows arrive
      // 128 at a time instead of as one full result.
      stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
      stmt.setFetchSize(128);
      stmt.execute();
      try(ResultSet rset = stmt.getResultSet()) {
        List<String> cols = createH2Table(pgConnect, h2Connect, schemaName, tableName);
        try(PreparedStatement ps = h2Connect.prepareStatement("insert into " + schemaName + "." + tableName + " values (" +
                cols.stream().map(c -> "?").collect(Collectors.joining(", ")) +
                ")")) {
          int count = 0;
          int batchSize = 1000;
          logger.debug("insert into " + schemaName + "." + tableName);
          // Rows are sent every 1000 and the remainder afterwards. For example, 2500 rows are sent
          // as batches of 1000, 1000 and 500, while zero rows leave only an empty final batch.
          while (rset.next()) {
            for (int i = 1; i <= cols.size(); i++) {
              Object val = rset.getObject(cols.get(i - 1));
              // Enum and other custom-typed values arrive as PGobject; their text form is what the
              // varchar columns from castType hold.
              if (val instanceof PGobject) {
                val = val.toString();
              }
              ps.setObject(i, val);
            }
            ps.addBatch();
            count++;
            if (count % batchSize == 0) {
              ps.executeBatch();
            }
          }
          ps.executeBatch();

          h2Connect.commit();
          logger.debug("insert complete " + schemaName + "." + tableName);
        } catch (Exception ex) {
          // An H2 failure rolls back the H2 insert and is then caught again below, where the
          // PostgreSQL side is rolled back too before the error propagates.
          h2Connect.rollback();
          throw ex;
        }
      }
      pgConnect.commit();
    }  catch (Exception ex) {
      pgConnect.rollback();
      throw ex;
    }
  }

  // export to the file - not closing connection
  public static File export(Connection connection, Properties props, Long factoryId, ProgressCallback callback) throws Exception {
    // H2 driver
    Driver.load();
    // The H2 database lives in a fresh temporary directory. The outer finally unloads the driver
    // and schedules that directory for deletion, whether the export succeeds or not. The
    // PostgreSQL connection passed in is used but never closed here.
    Path tmpDb = Files.createTempDirectory("abyss_export_");
    try {
      // Login and password for the new H2 database come from export.h2.login and
      // export.h2.password in the supplied properties.
      try (Connection h2 = DriverManager.getConnection("jdbc:h2:" + tmpDb + "/abyss;" + "TRACE_LEVEL_FILE=4;MAX_COMPACT_TIME=-1", props.getProperty("export.h2.login"), props.getProperty("export.h2.password"))) {
        // Autocommit is off because every helper ends its work with an explicit commit or rollback
        // on this connection.
        h2.setAutoCommit(false);
        writeVersion(h2, factoryId);

        // The version table counts as the first step, so total is the table count plus one. With N
        // tables, progress runs from 1/(N+1) up to (N+1)/(N+1).
        long done = 1;
        long total = EXPORT_TABLES.size() + 1;
        // export data to H2
        if (callback != null) callback.setProgress("Извлечение данных", done, total);
        for (String table : EXPORT_TABLES) {
          String[] t = table.split("\\.");
          exportTable(connection, h2, t[0], t[1], factoryId);
          if (callback != null) callback.setProgress("Извлечение данных", ++done, total);
        }
        int cnt=0;
        // The foreign key pass reuses the same scale from 1. It sends no report before its first
        // table, so the second phase first appears at 2/(N+1).
        done = 1;
        // create foreign links
        for (String table : EXPORT_TABLES) {
          String[] t = table.split("\\.");
          cnt += createFKey(connection, h2, t[0], t[1]);
          if (callback != null) callback.setProgress("Создание связей", ++done, total);
        }
        logger.debug(cnt + " foreign keys created");
      }

      // compress database directory
      logger.debug("compress results");
      // The H2 connection is closed before this point, so its files on disk are complete when they
      // are read for compression.
      try(IOutCreateArchive7z arch = SevenZip.openOutArchive7z()) {
        arch.setLevel(9);
        arch.setThreadCount(2);
        List<File> files = new ArrayList<>();
        // Only the top-level entries of the temporary directory are listed; each becomes one
        // archive item named by its bare file name.
        try (DirectoryStream<Path> fls = Files.newDirectoryStream(tmpDb)) {
          for (Path file : fls)
            files.add(file.toFile());
        }

        // The archive goes to a separate temporary file that is returned to the caller. It is also
        // marked for deletion on JVM exit, so the caller must use or copy it before then.
        File exportArch = File.createTempFile("abyss_export_", ".tmp");
        // the database files opened for the archiver, closed once the archive is written
        List<RandomAccessFile> inFiles = new ArrayList<>();
        try(RandomAccessFile out = new RandomAccessFile(exportArch, "rw")) {
          arch.createArchive(new RandomAccessFileOutStream(out), files.size(),
                  new IOutCreateCallback<IOutItem7z>() {
                    private long total = 0;
                    private long perc = -1;

                    @Override
                    public void setTotal(long total) throws SevenZipException {
                      this.total = total;
                    }

                    @Override
                    public void setCompleted(long complete) throws SevenZipException {
                      // Progress is logged and reported only when the rounded percentage changes.
                      // For example, with total 2000, complete 1010 gives round(50.5) = 51. The
                      // callback receives raw byte counts, not the percentage.
                      long lastPerc = Math.round(100.0 * complete / total);
                      if (lastPerc != perc) {
                        perc = lastPerc;
                        logger.debug("compression: " + perc + "%");
                        if (callback != null) callback.setProgress("Сжатие базы данных", complete, total);
                      }
                    }

                    @Override
                    public void setOperationResult(boolean operationResultOk) throws SevenZipException {
                      logger.debug(operationResultOk ? "export done" : "compression error");
                    }

                    @Override
                    public IOutItem7z getItemInformation(int index, OutItemFactory<IOutItem7z> outItemFactory) throws SevenZipException {
                      IOutItem7z outItem = outItemFactory.createOutItem();
                      // The size and bare file name come from the same files list that supplied
                      // the item count passed to createArchive, so the index always refers to that
                      // list.
                      outItem.setDataSize(files.get(index).length());
                      outItem.setPropertyPath(files.get(index).getName());
                      return outItem;
                    }

                    @Override
                    public ISequentialInStream getStream(int i) throws SevenZipException {
                      try {
                        // When a file cannot be opened, the error is logged and null is returned
                        // to the archiver.
                        RandomAccessFile in = new RandomAccessFile(files.get(i), "r");
                        inFiles.add(in);
                        return new RandomAccessFileInStream(in);
                      } catch (Exception e) {
                        logger.error("Произошла ошибка", e);
                      }
                      return null;
                    }

                  });
          return exportArch;
        } finally {
          for (RandomAccessFile in : inFiles) {
            in.close();
          }
          exportArch.deleteOnExit();
        }
      }
    } finally {
      // unload h2
      Driver.unload();
      // schedule deletion of the h2 temp dir
      Files.walkFileTree(tmpDb, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          // visitFile registers each file for deletion on exit, and postVisitDirectory registers
          // each directory after its contents; nothing is deleted right away.
          file.toFile().deleteOnExit();
          return FileVisitResult.CONTINUE;
        }
        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
          dir.toFile().deleteOnExit();
          return FileVisitResult.CONTINUE;
        }
      });
    }
  }

}
