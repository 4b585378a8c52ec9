/*
 * Copies one factory's rows from a fixed list of PostgreSQL tables into a new H2 database in a
 * temporary directory, then packs the database files into a 7z archive and returns it. export
 * drives the run: writeVersion records build numbers, and exportTable has createH2Table build each
 * table (key from getPKey, column types from castType) before copying rows. Only after every table
 * is filled does createFKey add foreign keys, first deleting or nulling rows whose targets were
 * not exported. Each step commits or rolls back explicitly, and the optional callback reports
 * progress in three phases.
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

import org.postgresql.util.PGobject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.welrera.settings.ProgressCallback;

public class DBExporter {
	private static Logger logger = LoggerFactory.getLogger(DBExporter.class);

	/**
	 * Bookkeeping column names: createH2Table drops the listed ones from every H2 table, and the
	 * queries use them to filter rows or to build keys.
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
	 * Entries are "schema.table" strings split on the dot by export. Rows are inserted before any
	 * constraint exists, so order here does not affect loading. createFKey rejects any referenced
	 * table missing from this list, except three named exceptions.
	 */
	private final static List<String> EXPORT_TABLES = new ArrayList<String>() {
		private static final long serialVersionUID = 1473786915022151125L;

		{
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

			add("catalog.taccount_numbers");
			add("catalog.tcalc_types");
			add("catalog.tcertificate_product_types");
			add("catalog.tdocuments");
			add("catalog.tpayments");
			add("catalog.tproduct_types");
			add("catalog.tservices");
			add("catalog.tstage_properties");
			add("catalog.tstage_schedules");

			add("config.tcurrency_names");

			add("contractors.taddresses");
			add("contractors.tbanks");
			add("contractors.tcategories");
			add("contractors.tcustomers");
			add("contractors.tdirections");
			add("contractors.tdocuments");
			add("contractors.tnotes");
			add("contractors.tsupplier_prices");
			add("contractors.tsuppliers");

			add("factory.tscript_materials");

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

			add("orders.tdaytime_task");
			add("orders.tmarker_types");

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
	 * Loads the first release.properties on the classpath whose URL path contains the fixed
	 * marker. It writes a one-row version table, and H2 fills export_date through its default.
	 * Property values are concatenated into the SQL, so they must be numeric literals; a missing
	 * property becomes the text null and inserts NULL.
	 */
	private static void writeVersion(Connection h2Connect, Long factoryId) throws Exception {
		Properties prop = new Properties();
		Enumeration<URL> systemResources = DBExporter.class.getClassLoader().getResources("release.properties");
		logger.debug("search config file 'release.properties'");
		while (systemResources.hasMoreElements()) {
			URL url = systemResources.nextElement();
			logger.debug(url.getPath());
			if (!url.getPath().contains("abyss-export"))
				continue;
			try (InputStream is = url.openStream()) {
				prop.load(is);
			}
			// Stops at the first matching resource, so later matches are ignored.
			break;
		}
		// Also true when the matching file loaded but held no entries.
		if (prop.isEmpty())
			throw new Exception("Не найден файл конфигурации выгрузки");
		try {
			try (Statement st = h2Connect.createStatement()) {
				st.addBatch(
						"CREATE TABLE version (num BIGINT, rev BIGINT, tfactory_id BIGINT, export_date TIMESTAMP default now())");
				st.addBatch("INSERT INTO version (num, rev, tfactory_id) VALUES "
						+ "(" + prop.getProperty("build.number") + ", " + prop.getProperty("build.revision") + ","
						+ factoryId + ")");
				st.executeBatch();
				h2Connect.commit();
			}
		} catch (Exception e) {
			// Needed because export turns auto-commit off on the H2 connection.
			h2Connect.rollback();
			throw e;
		}
	}

	/**
	 * Maps TYPE_NAME values from PostgreSQL metadata to H2 column types. Quotes are stripped and
	 * case folded, so "\"settings\".\"angle_type\"" becomes settings.angle_type and maps to
	 * varchar. All listed enum types become varchar, which works because exportTable turns
	 * PGobject values into strings. Any unlisted type aborts the whole export, so a new column
	 * type in an exported table needs a case here.
	 */
	private static String castType(String pgType) throws Exception {
		switch (pgType.toLowerCase().replace("\"", "")) {
		case "int8":
		case "bigserial":
			return "bigint";
		case "bool":
			return "boolean";
		case "timestamp":
			return "timestamp";
		case "float8":
			return "double precision";
		case "varchar":
		case "accessories.calc_type":
		case "accessories.calc_side":

		case "catalog.element_type_group":
		case "catalog.delivery_type":
		case "catalog.operation_type":
		case "catalog.stage_type":
		case "catalog.start_type":
		case "catalog.day_type":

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
		default:
			throw new Exception("Неизвестный тип: " + pgType);
		}
	}

	/**
	 * Builds CREATE TABLE from PostgreSQL column metadata and returns the kept column names in
	 * metadata order. exportTable uses that list both to count insert placeholders and to read
	 * result columns by name, so the two must stay in step. The key comes from getPKey rather than
	 * the source primary key.
	 */
	private static List<String> createH2Table(Connection pgConnect, Connection h2Connect, String schemaName,
			String tableName) throws Exception {
		List<String> types = new ArrayList<>();
		List<String> columns = new ArrayList<>();
		StringBuilder sql = new StringBuilder("create table ").append(schemaName).append(".").append(tableName)
				.append(" (");
		DatabaseMetaData metaData = pgConnect.getMetaData();
		String pkey = getPKey(pgConnect, schemaName, tableName);
		try (ResultSet rs = metaData.getColumns(null, schemaName, tableName, null)) {
			while (rs.next()) {
				String colName = rs.getString("COLUMN_NAME");
				// Skipped columns are left out of both the H2 table and the insert.
				if (DEL.equals(colName) || DATE_CREATE.equals(colName) || DATE_UPDATE.equals(colName)
						|| LAST_TUSER_ID.equals(colName) || TFACTORY_ID.equals(colName) || SLAVE_ID.equals(colName)
						|| TWORK_NUM_ID.equals(colName))
					continue;

				String typeName = rs.getString("TYPE_NAME");
				columns.add(colName);
				types.add(typeName);
				boolean isNullable = "YES".equalsIgnoreCase(rs.getString("IS_NULLABLE"));
				// The interval column of settings.tcnc is written as a quoted upper-case
				// identifier. H2 folds unquoted names to upper case, so this matches how other
				// statements refer to it while keeping it apart from the INTERVAL keyword.
				if ("SETTINGS".equalsIgnoreCase(schemaName) && "TCNC".equalsIgnoreCase(tableName)
						&& "interval".equalsIgnoreCase(colName))
					sql.append("\"").append(colName.toUpperCase()).append("\"");
				else
					sql.append(colName);
				sql.append(" ").append(castType(typeName)).append(isNullable ? "" : " not null").append(", ");
			}
			// element_type_npp exists only in the join query exportTable uses for this table. It
			// is appended last and left nullable, since the left join can yield null.
			if ("SETTINGS".equalsIgnoreCase(schemaName) && "TELEMENTS".equalsIgnoreCase(tableName)) {
				String colName = "element_type_npp";
				String typeName = "int8";
				columns.add(colName);
				types.add(typeName);
				sql.append(colName).append(" ").append(castType(typeName)).append(", ");
			}
			// pkey is a comma list from getPKey, for example "id" or "code, id".
			sql.append("PRIMARY KEY(").append(pkey).append("))");
		}

		try {
			try (Statement st = h2Connect.createStatement()) {
				logger.debug("create table " + schemaName + "." + tableName);
				st.addBatch("CREATE SCHEMA IF NOT EXISTS " + schemaName);
				st.addBatch(sql.toString());
				// When the key is not plain id, a unique index still keeps id unique so foreign
				// keys can reference it.
				if (!ID.equals(pkey))
					st.addBatch(new StringBuilder().append("CREATE UNIQUE INDEX ON ").append(schemaName).append(".")
							.append(tableName).append(" (").append(ID).append(")").toString());

				// Each column comment stores the original PostgreSQL type name, including the
				// types that castType turned into varchar.
				for (int i = 0; i < types.size(); i++) {
					if ("SETTINGS".equalsIgnoreCase(schemaName) && "TCNC".equalsIgnoreCase(tableName)
							&& "interval".equalsIgnoreCase(columns.get(i))) {
						st.addBatch("COMMENT ON COLUMN " + schemaName + "." + tableName + ".\""
								+ columns.get(i).toUpperCase() + "\" IS '" + types.get(i) + "'");
					} else {
						st.addBatch("COMMENT ON COLUMN " + schemaName + "." + tableName + "." + columns.get(i) + " IS '"
								+ types.get(i) + "'");
					}
				}
				st.executeBatch();
				h2Connect.commit();
			}
		} catch (Exception e) {
			h2Connect.rollback();
			throw e;
		}

		return columns;
	}

	/**
	 * Only cascade and set-null produce a clause; any other rule yields an empty string and leaves
	 * H2's default. For example, ("ON DELETE", importedKeyCascade) gives "ON DELETE CASCADE".
	 */
	private static String castRule(String actionType, int rule) {
		switch (rule) {
		case DatabaseMetaData.importedKeyCascade:
			return actionType + " CASCADE";
		case DatabaseMetaData.importedKeySetNull:
			return actionType + " SET NULL";
		default:
			return "";
		}
	}

	/**
	 * Only queues statements; the caller runs the batch. Only one factory's rows are exported, so
	 * child rows may point at parents that are absent. With a cascade delete rule those rows are
	 * deleted first; with set-null the column is nulled first. Any other delete rule queues no
	 * cleanup, so such orphans would make the ALTER fail.
	 */
	private static void createFKey(Statement st, String fkName, String pkTableName, String fkTableName,
			String pkColumnName, String fkColumnName, int updRule, int delRule) throws Exception {
		if (delRule == DatabaseMetaData.importedKeyCascade) {
			st.addBatch("delete from " + fkTableName + " fk where fk." + fkColumnName + " is not null and not exists(select 1 from "
					+ pkTableName + " pk where pk." + pkColumnName + " = fk." + fkColumnName + ")");
		}
		if (delRule == DatabaseMetaData.importedKeySetNull) {
			st.addBatch("update " + fkTableName + " fk set " + fkColumnName + " = null where fk." + fkColumnName + " is not null and not exists(select 1 from "
					+ pkTableName + " pk where pk." + pkColumnName + " = fk." + fkColumnName + ")");
		}
		String sql = "ALTER TABLE " + fkTableName + " ADD CONSTRAINT " + fkName + " FOREIGN KEY (" + fkColumnName
				+ ") REFERENCES " + pkTableName + "(" + pkColumnName + ") " + castRule("ON DELETE", delRule) + " "
				+ castRule("ON UPDATE", updRule);
		st.addBatch(sql);
	}

	/**
	 * Recreates each imported key reported by PostgreSQL metadata, then adds hand-written links
	 * and cleanups for certain tables, and runs everything in one batch. Queue order matters:
	 * cleanups run before their ALTER. The returned count is used only for logging.
	 */
	private static int createFKey(Connection pgConnect, Connection h2Connect, String schemaName, String tableName)
			throws Exception {
		int ret = 0;
		DatabaseMetaData metaData = pgConnect.getMetaData();
		try (ResultSet rs = metaData.getImportedKeys(null, schemaName, tableName);
				Statement st = h2Connect.createStatement()) {
			logger.debug("create foreign keys for " + schemaName + "." + tableName);
			while (rs.next()) {
				// contains compares case-sensitively, while the three exceptions below ignore
				// case.
				String pkTableName = rs.getString("pktable_schem") + "." + rs.getString("pktable_name");
				if (!EXPORT_TABLES.contains(pkTableName)) {
					if ("core.tfactories".equalsIgnoreCase(pkTableName)
							|| "catalog.telement_types".equalsIgnoreCase(pkTableName)
							|| "logistics.twork_nums".equalsIgnoreCase(pkTableName))
						continue;
					throw new Exception(pkTableName + " not in export set");
				}
				String fkTableName = rs.getString("fktable_schem") + "." + rs.getString("fktable_name");
				createFKey(st, rs.getString("fk_name"), pkTableName, fkTableName, rs.getString("pkcolumn_name"),
						rs.getString("fkcolumn_name"), rs.getInt("update_rule"), rs.getInt("delete_rule"));
				ret++;
			}
			// parent_id may point into either of two tables, so no single key fits. Rows with a
			// null parent, or a parent found in neither table, are deleted instead.
			if ("settings".equalsIgnoreCase(schemaName) && "tparents".equalsIgnoreCase(tableName)) {
				st.addBatch("delete from settings.tparents fk where fk.parent_id is null or not (exists(select 1 from settings.telements pk where pk.id = fk.parent_id) or exists(select 1 from settings.tcatalog_names pk where pk.id = fk.parent_id))");
			}
			// Supplier links of stock.tproperties are added by hand. Arguments are (update rule,
			// delete rule), so cascade applies on update and set-null on delete, and dangling
			// supplier ids are nulled before each constraint.
			if ("stock".equalsIgnoreCase(schemaName) && "tproperties".equalsIgnoreCase(tableName)) {
				createFKey(st, "tproperties_outgo_supplier_fk", "contractors.tsuppliers",
						"stock.tproperties", "id", "outgo_tsupplier_id", DatabaseMetaData.importedKeyCascade,
						DatabaseMetaData.importedKeySetNull);
				createFKey(st, "tproperties_outgo_recipient_fk", "contractors.tsuppliers",
						"stock.tproperties", "id", "outgo_trecipient_id", DatabaseMetaData.importedKeyCascade,
						DatabaseMetaData.importedKeySetNull);
				createFKey(st, "tproperties_outgo_recycler_fk", "contractors.tsuppliers",
						"stock.tproperties", "id", "outgo_trecycler_id", DatabaseMetaData.importedKeyCascade,
						DatabaseMetaData.importedKeySetNull);
				createFKey(st, "tproperties_blank_supplier_fk", "contractors.tsuppliers",
						"stock.tproperties", "id", "blank_tsupplier_id", DatabaseMetaData.importedKeyCascade,
						DatabaseMetaData.importedKeySetNull);
				createFKey(st, "tproperties_incoming_recipient_fk", "contractors.tsuppliers",
						"stock.tproperties", "id", "incoming_trecipient_id", DatabaseMetaData.importedKeyCascade,
						DatabaseMetaData.importedKeySetNull);
				createFKey(st, "tproperties_write_off_supplier_fk", "contractors.tsuppliers",
						"stock.tproperties", "id", "write_off_tsupplier_id", DatabaseMetaData.importedKeyCascade,
						DatabaseMetaData.importedKeySetNull);
				createFKey(st, "tproperties_write_off_recipient_fk", "contractors.tsuppliers",
						"stock.tproperties", "id", "write_off_trecipient_id", DatabaseMetaData.importedKeyCascade,
						DatabaseMetaData.importedKeySetNull);
				// Counts the seven keys queued above.
				ret += 7;
			}
			if ("contractors".equalsIgnoreCase(schemaName)) {
				// Cascade is the delete rule here, so price rows whose supplier was not exported
				// are deleted.
				if ("tsupplier_prices".equalsIgnoreCase(tableName)) {
					createFKey(st, "tsupplier_prices_supplier_fk", "contractors.tsuppliers",
							"contractors.tsupplier_prices", "id", "tsupplier_id", DatabaseMetaData.importedKeyCascade,
							DatabaseMetaData.importedKeyCascade);
					ret++;
				}
				// tcounterparty_id may name a customer or a supplier, so rows matching neither are
				// deleted and no constraint is added.
				if ("taddresses".equalsIgnoreCase(tableName)) {
					st.addBatch("delete from contractors.taddresses a where not exists(select 1 from contractors.tcustomers c where c.id = a.tcounterparty_id)"
							+ " and not exists(select 1 from contractors.tsuppliers s where s.id = a.tcounterparty_id)");
					ret += 2;
				}
				if ("tdirections".equalsIgnoreCase(tableName)) {
					st.addBatch("delete from contractors.tdirections d where not exists(select 1 from contractors.tcustomers c where c.id = d.tcounterparty_id)"
							+ " and not exists(select 1 from contractors.tsuppliers s where s.id = d.tcounterparty_id)");
					ret += 2;
				}
			}
			// Recipient links in these accessories tables use the same set-null pattern as
			// stock.tproperties.
			if ("accessories".equalsIgnoreCase(schemaName)) {
				if ("talways".equalsIgnoreCase(tableName)) {
					createFKey(st, "talways_recipient_fk", "contractors.tsuppliers",
							"accessories.talways", "id", "trecipient_id", DatabaseMetaData.importedKeyCascade,
							DatabaseMetaData.importedKeySetNull);
					ret++;
				}
				if ("tcalculated".equalsIgnoreCase(tableName)) {
					createFKey(st, "tcalculated_recipient_fk", "contractors.tsuppliers",
							"accessories.tcalculated", "id", "trecipient_id", DatabaseMetaData.importedKeyCascade,
							DatabaseMetaData.importedKeySetNull);
					ret++;
				}
				if ("tcells_always".equalsIgnoreCase(tableName)) {
					createFKey(st, "tcells_always_recipient_fk", "contractors.tsuppliers",
							"accessories.tcells_always", "id", "trecipient_id", DatabaseMetaData.importedKeyCascade,
							DatabaseMetaData.importedKeySetNull);
					ret++;
				}
				if ("tcells_calculated".equalsIgnoreCase(tableName)) {
					createFKey(st, "tcells_calculated_recipient_fk", "contractors.tsuppliers",
							"accessories.tcells_calculated", "id", "trecipient_id", DatabaseMetaData.importedKeyCascade,
							DatabaseMetaData.importedKeySetNull);
					ret++;
				}
				if ("tgroups".equalsIgnoreCase(tableName)) {
					createFKey(st, "tgroups_recipient_fk", "contractors.tsuppliers",
							"accessories.tgroups", "id", "trecipient_id", DatabaseMetaData.importedKeyCascade,
							DatabaseMetaData.importedKeySetNull);
					ret++;
				}
				if ("tranges_calculated".equalsIgnoreCase(tableName)) {
					createFKey(st, "tranges_calculated_recipient_fk", "contractors.tsuppliers",
							"accessories.tranges_calculated", "id", "trecipient_id", DatabaseMetaData.importedKeyCascade,
							DatabaseMetaData.importedKeySetNull);
					ret++;
				}
			}
			st.executeBatch();
			// Ends the PostgreSQL transaction used for the metadata reads.
			pgConnect.commit();
			h2Connect.commit();
		} catch (Exception e) {
			pgConnect.rollback();
			h2Connect.rollback();
			throw e;
		} finally {
			// Runs on failure too, logging how many keys were counted before the error.
			logger.debug(ret + " foreign keys created " + schemaName + "." + tableName);
		}
		return ret;
	}

	/**
	 * The H2 key comes from the unique PostgreSQL indexes whose names match slave_uniq
	 * case-insensitively. Their columns are joined in index order, with tfactory_id left out and
	 * slave_id renamed to id. For example, an index on (tfactory_id, slave_id) yields "id". No
	 * match, or a null aggregate, throws.
	 */
	private static String getPKey(Connection pgConnect, String schemaName, String tableName) throws Exception {
		// language=SQL
		String sql =
			"SELECT string_agg(replace(trim(both '\"' from pg_catalog.pg_get_indexdef(ci.oid, (i.keys).n, false)), ?, ?), ', ' order by (i.keys).n)\n" +
				"FROM pg_catalog.pg_class ct\n" +
				"JOIN pg_catalog.pg_namespace n ON ct.relnamespace = n.oid\n" +
				"JOIN (SELECT i.indexrelid, i.indrelid, i.indisunique, information_schema._pg_expandarray(i.indkey) AS keys FROM pg_catalog.pg_index i) i ON (ct.oid = i.indrelid)\n" +
				"JOIN pg_catalog.pg_class ci ON ci.oid = i.indexrelid\n" +
				"WHERE n.nspname = ? AND ct.relname = ? AND i.indisunique and ci.relname ~* 'slave_uniq'\n" +
				"and trim(both '\"' from pg_catalog.pg_get_indexdef(ci.oid, (i.keys).n, false)) <> ?";

		// Bind order follows the placeholders: the two replace arguments, then schema, table and
		// the excluded column.
		try (PreparedStatement st = pgConnect.prepareStatement(sql)) {
			st.setString(1, SLAVE_ID);
			st.setString(2, ID);
			st.setString(3, schemaName);
			st.setString(4, tableName);
			st.setString(5, TFACTORY_ID);

			try (ResultSet rs = st.executeQuery()) {
				if (rs.next() && rs.getString(1) != null)
					return rs.getString(1);
				throw new Exception("Не найден primary key у таблицы " + schemaName + "." + tableName);
			}
		}
	}

	/**
	 * Copies the factory's non-deleted rows. "only" keeps PostgreSQL from also returning rows of
	 * child tables that inherit from this one. For settings.telements, a left join adds the
	 * element type's npp under the name createH2Table appends.
	 */
	private static void exportTable(Connection pgConnect, Connection h2Connect, String schemaName, String tableName,
			Long factoryId) throws Exception {
		StringBuilder sql;
		if ("SETTINGS".equalsIgnoreCase(schemaName) && "TELEMENTS".equalsIgnoreCase(tableName)) {
			sql = new StringBuilder()
					.append("select e.*, et.npp as element_type_npp from SETTINGS.TELEMENTS e left join catalog.telement_types et on et.id = e.telement_type_id where e.")
					.append(TFACTORY_ID).append("=? and not e.").append(DEL);
		} else {
			sql = new StringBuilder().append("select * from only ").append(schemaName + "." + tableName)
					.append(" where ").append(TFACTORY_ID).append("=? and not ").append(DEL);
		}
		try {
			try (PreparedStatement stmt = pgConnect.prepareStatement(sql.toString())) {
				stmt.setObject(1, factoryId);
				// Fetch size lets the PostgreSQL driver stream rows in chunks, which that driver
				// honours only outside auto-commit.
				stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
				stmt.setFetchSize(128);
				stmt.execute();
				try (ResultSet rset = stmt.getResultSet()) {
					// Created after the query runs but before rows are read; its column list
					// decides which result columns are copied, so extra columns from select * are
					// ignored.
					List<String> cols = createH2Table(pgConnect, h2Connect, schemaName, tableName);
					try (PreparedStatement ps = h2Connect.prepareStatement("insert into " + schemaName + "." + tableName
							+ " values (" + cols.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")")) {
						int count = 0, batchSize = 1000;
						logger.debug("insert into " + schemaName + "." + tableName);
						while (rset.next()) {
							for (int i = 1; i <= cols.size(); i++) {
								// Values are read by name, so the select's column order does not
								// matter. PGobject values, such as enum values, become text to fit
								// varchar columns.
								Object val = rset.getObject(cols.get(i - 1));
								if (val instanceof PGobject)
									val = val.toString();
								ps.setObject(i, val);
							}
							ps.addBatch();
							count++;
							// Flushes every 1000 rows. For 2500 rows the batch runs at 1000 and
							// 2000, and the final call after the loop sends the last 500.
							if (count % batchSize == 0) {
								ps.executeBatch();
							}
						}
						ps.executeBatch();
						h2Connect.commit();
						logger.debug("insert complete " + schemaName + "." + tableName);
					} catch (Exception e) {
						// Discards uncommitted inserts for this table before the error goes up to
						// export.
						h2Connect.rollback();
						throw e;
					}
				}
				pgConnect.commit();
			}
		} catch (Exception e) {
			pgConnect.rollback();
			throw e;
		}
	}

	/**
	 * Public entry point. props must supply export.h2.login and export.h2.password, and callback
	 * may be null. The returned archive is a temporary file marked for deletion at JVM exit, so
	 * the caller must use or copy it before then. Any failure aborts the whole export.
	 */
	public static File export(Connection connection, Properties props, Long factoryId, ProgressCallback callback)
			throws Exception {
		// Loaded explicitly, and unloaded in the outer finally.
		org.h2.Driver.load();
		Path tmpDb = Files.createTempDirectory("abyss_export_");
		try {
			try (Connection h2 = DriverManager.getConnection("jdbc:h2:" + tmpDb + "/abyss;"
					+ "TRACE_LEVEL_FILE=4;" + "MAX_COMPACT_TIME=-1", props.getProperty("export.h2.login"),
					props.getProperty("export.h2.password"))) {
				// Every helper commits or rolls back itself, relying on auto-commit being off.
				h2.setAutoCommit(false);

				writeVersion(h2, factoryId);
				// The version write counts as step 1. With N tables, progress runs from 1 to N+1.
				long done = 1, total = EXPORT_TABLES.size() + 1;
				if (callback != null)
					callback.setProgress("Извлечение данных", done, total);
				for (String table : EXPORT_TABLES) {
					String[] t = table.split("\\.");
					exportTable(connection, h2, t[0], t[1], factoryId);
					if (callback != null)
						callback.setProgress("Извлечение данных", ++done, total);
				}
				int cnt = 0;
				// Reset so the foreign-key phase also runs from 1 to total.
				done = 1;
				// Runs only after every table is loaded, so referenced tables exist and cleanups
				// see all exported rows.
				for (String table : EXPORT_TABLES) {
					String[] t = table.split("\\.");
					cnt += createFKey(connection, h2, t[0], t[1]);
					if (callback != null)
						callback.setProgress("Создание связей", ++done, total);
				}
				logger.debug(cnt + " foreign keys created");
			}

			// Reached after the H2 connection has closed, so the database files are complete
			// before they are read.
			logger.debug("compress results");
			try (IOutCreateArchive7z arch = SevenZip.openOutArchive7z()) {
				arch.setLevel(9);
				arch.setThreadCount(2);
				List<File> files = new ArrayList<>();
				// Only top-level entries of the temporary directory are archived, each under its
				// bare file name.
				try (DirectoryStream<Path> fls = Files.newDirectoryStream(tmpDb)) {
					for (Path file : fls) {
						files.add(file.toFile());
					}
				}
				File exportArch = File.createTempFile("abyss_export_", ".tmp");
				// the database files opened for the archiver, closed once the archive is written
				List<RandomAccessFile> inFiles = new ArrayList<>();
				try (RandomAccessFile out = new RandomAccessFile(exportArch, "rw")) {
					// The item count is files.size(), and the callbacks below index into files by
					// that same position.
					arch.createArchive(new RandomAccessFileOutStream(out), files.size(),
							new IOutCreateCallback<IOutItem7z>() {
								private long total = 0, perc = -1;

								@Override
								public void setTotal(long total) throws SevenZipException {
									this.total = total;
								}

								@Override
								public void setCompleted(long complete) throws SevenZipException {
									// Reports only when the rounded percentage changes. For
									// example, 1,200,000 of 10,000,000 bytes rounds to 12, and
									// further calls stay silent until it reaches 13.
									long lastPerc = Math.round(100.0 * complete / this.total);
									if (lastPerc != perc) {
										perc = lastPerc;
										logger.debug("compression: " + perc + "%");
										if (callback != null)
											callback.setProgress("Сжатие базы данных", complete, this.total);
									}
								}

								@Override
								public void setOperationResult(boolean operationResultOk) throws SevenZipException {
									logger.debug(operationResultOk ? "export done" : "compression error");
								}

								@Override
								public IOutItem7z getItemInformation(int index, OutItemFactory<IOutItem7z> outItemFactory)
										throws SevenZipException {
									IOutItem7z outItem = outItemFactory.createOutItem();
									outItem.setDataSize(files.get(index).length());
									outItem.setPropertyPath(files.get(index).getName());
									return outItem;
								}

								@Override
								public ISequentialInStream getStream(int index) throws SevenZipException {
									try {
										// Each opened file is added to inFiles so the finally
										// block can close it after archiving.
										RandomAccessFile in = new RandomAccessFile(files.get(index), "r");
										inFiles.add(in);
										return new RandomAccessFileInStream(in);
									} catch (Exception e) {
										logger.error("Произошла ошибка", e);
									}
									return null;
								}
							});
				} finally {
					// Closes the inputs whether createArchive returned or threw.
					for (RandomAccessFile in : inFiles)
						in.close();
					// Deletion is deferred to JVM exit because the file is returned to the caller.
					exportArch.deleteOnExit();
				}
				return exportArch;
			}
		} finally {
			// Unloads the driver, then marks every file and the directory in the temporary
			// database for deletion at JVM exit rather than deleting them now.
			org.h2.Driver.unload();
			Files.walkFileTree(tmpDb, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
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
