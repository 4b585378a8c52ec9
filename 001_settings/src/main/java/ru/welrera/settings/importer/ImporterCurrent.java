/*
 * Copies tables from an H2 database into PostgreSQL for one factory: rows missing in H2 are marked
 * deleted, changed rows are updated and new rows are inserted. doImport reads table, key and
 * column metadata from H2 and passes each table through filterTable, which drops it or trims
 * columns. createDependencies links the tables by foreign keys, and doImport sorts them into
 * levels so referenced tables come first. For each table, fillTempTable bulk-copies it into a
 * temporary table, importTable merges it, and refreshDependencies rewrites the H2 ids to the
 * PostgreSQL ids. Both connections commit after each table, and the instance flags carry over from
 * one table to the next.
 */
package ru.welrera.settings.importer;

import com.zaxxer.hikari.pool.HikariProxyConnection;

import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.welrera.settings.ProgressCallback;

@ImporterVersion("1.14")
public class ImporterCurrent implements Importer {
	private static Logger logger = LoggerFactory.getLogger(ImporterCurrent.class);

	protected static final transient String ID = "id";
	/**
	 * Destination column that holds the H2 id: inserts write the H2 id here, and matching uses it
	 * until a table has been imported once.
	 */
	private static final transient String SLAVE_ID = "slave_id";
	private static final transient String TFACTORY_ID = "tfactory_id";
	/**
	 * One temporary table name serves every table; on commit drop removes it at the per-table
	 * commit, so the next table can create it again.
	 */
	private static final transient String TMP_TABLE = "tmp_import";

	/**
	 * Set after a table's first pass. A second pass of the same table (the colors links, the _ADR
	 * tables) then matches on id, because the H2 ids already equal the PostgreSQL ids by then.
	 */
	private boolean isColorsImported = false;
	private boolean isCustomersImported = false;
	private boolean isSuppliersImported = false;

	/**
	 * Set by doImport before any table is read; filterTable and createDependencies decide from
	 * them which tables and columns take part.
	 */
	protected boolean isLoadPrices;
	protected boolean isLoadConsistRemains;
	protected boolean isLoadContractors;

	/**
	 * Maps bigserial to bigint, so the temporary column only holds copied values and needs no
	 * sequence; every other type passes through unchanged.
	 */
	private static String castType(String type) throws Exception {
		switch (type.toLowerCase()) {
		case "bigserial":
			return "bigint";
		default:
			return type;
		}
	}

	/**
	 * Builds one line of COPY text by putting the separator before each column and then cutting
	 * off the first one. With a tab separator, a row (7, null, 3.0, "a\tb") gives
	 * "7\t\N\t3\ta\\tb". With no columns the result is "".
	 */
	public static String joinToStr(ResultSet row, String separator) throws SQLException {
		StringBuilder ret = new StringBuilder();
		int size = row.getMetaData().getColumnCount();
		for (int i = 1; i <= size; i++) {
			Object param = row.getObject(i);
			// A null becomes \N, the default NULL marker of the COPY, which no escaped text can
			// equal.
			if (param == null) {
				ret.append(separator).append("\\N");
			} else if (param instanceof Float) {
				float v = (float) param;
				// A whole-valued float is written without its fraction, e.g. 3.0 becomes "3" and
				// 2.5 stays "2.5". Values beyond the int range fail this test, because the cast
				// clamps them, and keep the float form.
				if (v == ((int) v)) {
					ret.append(separator).append((int) v);
				} else
					ret.append(separator).append(v);
			} else if (param instanceof Double) {
				double v = (double) param;
				// Same rule as for floats, using long: 12.0 gives "12".
				if (v == ((long) v)) {
					ret.append(separator).append((long) v);
				} else
					ret.append(separator).append(v);
			} else if (param instanceof Enum) {
				ret.append(separator).append(((Enum<?>) param).name());
			} else {
				// The backslash is doubled first, so the escapes added after it are not doubled
				// again. Raw tabs and line breaks would otherwise split the value into extra
				// columns or rows of the COPY text.
				ret.append(separator).append(param.toString()
						.replace("\\", "\\\\")
						.replace("\r", "\\r")
						.replace("\n", "\\n")
						.replace("\t", "\\t")
				);
			}
		}
		int sepLength = separator.length();
		// Drops the leading separator; a lone separator or an empty builder gives "".
		return ret.length() > sepLength ? ret.substring(sepLength) : "";
	}

	/**
	 * Mirrors the table's columns, their not-null rules and its primary key. Rows from H2 with a
	 * duplicate key therefore make the COPY fail instead of matching twice.
	 */
	private static void createTempTable(Connection pgConnect, ImportTable table) throws Exception {
		logger.debug("create temp table: " + table);
		StringBuilder sql = new StringBuilder("create temp table ").append(TMP_TABLE).append(" (");
		try (Statement st = pgConnect.createStatement()) {
			for (TableColumn col : table.getColumns()) {
				sql.append(col.getName()).append(" ").append(castType(col.getType())).append(col.isNullable() ? "" : " not null").append(", ");
			}
			sql.append("PRIMARY KEY(").append(table.getPrimaryKey().stream().collect(Collectors.joining(", "))).append(")) on commit drop");
			st.execute(sql.toString());
		}
	}

	private static void fillTempTable(Connection pgConnect, Connection h2Connect, ImportTable table) throws Exception {
		createTempTable(pgConnect, table);
		// The same column list is used for the H2 select and for the COPY, so the values line up
		// by position.
		String columns = table.getColumns().stream().map(col -> {
			// Only the interval column of SETTINGS.TCNC is quoted in upper case for the H2 select.
			// The quotes are removed again for the COPY column list.
			if ("SETTINGS.TCNC".equalsIgnoreCase(table.toString()) && ("interval".equalsIgnoreCase(col.getName())))
				return "\"" + col.getName().toUpperCase() + "\"";
			else
				return col.getName();
		}).collect(Collectors.joining(", "));
		try (Statement selectStmt = h2Connect.createStatement();
				ResultSet rset = selectStmt.executeQuery("select " + columns + " from " + table)) {
			logger.debug("fill temp table: " + table);
			// streams the H2 rows as tab-separated text lines for COPY
			InputStream is = new InputStream() {
				private byte[] buf;
				private int cur = 0;

				@Override
				public int read() throws IOException {
					if (buf == null || cur >= buf.length) {
						try {
							if (rset.next()) {
								String row = joinToStr(rset, "\t") + System.lineSeparator();
								buf = row.getBytes("UTF-8");
								cur = 0;
							} else
								buf = null;
						} catch (Exception e) {
							// copyIn only sees IOException from the stream, so JDBC errors are
							// wrapped.
							throw new IOException(e);
						}
					}
					return buf != null ? buf[cur++] : -1;
				}
			};
			try (InputStream data = is) {
				String query = new StringBuilder("COPY ")
						.append(TMP_TABLE).append(" (")
						.append(columns.replace("\"", "")).append(") FROM STDIN WITH DELIMITER '\t'")
						.toString();

				// CopyManager needs the driver's BaseConnection, so a Hikari proxy is unwrapped;
				// any other connection is cast as is.
				CopyManager copyManager = new CopyManager((BaseConnection) (pgConnect instanceof HikariProxyConnection ? pgConnect.unwrap(BaseConnection.class) : pgConnect ));
				copyManager.copyIn(query, data);
			}
		}
	}

	/**
	 * Join condition between the temp rows (src) and the target rows (dest), one equality per key
	 * column. For key (id, npp) before the first pass this gives "src.id = dest.slave_id and
	 * src.npp = dest.npp"; once isCompareById is set it gives "src.id = dest.id and …".
	 */
	private String getPKeyEquality(ImportTable table, boolean isCompareById) {
		return table.getPrimaryKey().stream().map(field -> "src." + getSrcFieldMapper(table, field) + " = dest." + ((ID.equalsIgnoreCase(field) && !isCompareById) ? SLAVE_ID : getDestFieldMapper(table, field))).collect(Collectors.joining(" and "));
	}

	/**
	 * After the left join from dest, null src key columns mean that no H2 row matched, which
	 * selects the rows to delete.
	 */
	private String getSrcPKeyIsNull(ImportTable table) {
		return table.getPrimaryKey().stream().map(field -> "src." + getSrcFieldMapper(table, field) + " is null").collect(Collectors.joining(" and "));
	}

	/**
	 * Counterpart for the insert: a null dest key means the temp row found no live target row.
	 */
	private String getDestPKeyIsNull(ImportTable table) {
		return table.getPrimaryKey().stream().map(field -> "dest." + getDestFieldMapper(table, field) + " is null" ).collect(Collectors.joining(" and "));
	}

	/**
	 * Assignments for every column outside the key except id. When a table has only key columns
	 * this is empty, and importTable skips the update.
	 */
	private String getSetFields(ImportTable table) {
		return table.getColumns().stream().map(TableColumn::getName).filter(field -> !table.getPrimaryKey().contains(field) && !ID.equalsIgnoreCase(field)).map(field -> getDestFieldMapper(table, field) + " = src." + getSrcFieldMapper(table, field)).collect(Collectors.joining(", "));
	}

	private String getDistinctFields(ImportTable table) {
		// The null-safe "is distinct from", joined by "or", restricts the update to rows where
		// some value really differs, so the update count counts real changes.
		return table.getColumns().stream().map(TableColumn::getName).filter(field -> !table.getPrimaryKey().contains(field) && !ID.equalsIgnoreCase(field)).map(field -> "src." + getSrcFieldMapper(table, field) + " is distinct from dest." + getDestFieldMapper(table, field)).collect(Collectors.joining(" or "));
	}

	/**
	 * Insert select list in the same column order as getDestFields. id is kept only when it is the
	 * primary key.
	 */
	private String getSrcFields(ImportTable table) {
		Stream<String> ret = table.getColumns().stream().map(TableColumn::getName);
		if(!table.isIDPrimaryKey())
			ret = ret.filter(field -> !ID.equalsIgnoreCase(field));
		return ret.map(field -> "src." + getSrcFieldMapper(table, field)).collect(Collectors.joining(", "));
	}

	private String getDestFields(ImportTable table) {
		Stream<String> ret = table.getColumns().stream().map(TableColumn::getName);
		if(!table.isIDPrimaryKey())
			ret = ret.filter(field -> !ID.equalsIgnoreCase(field));
		// id is written into slave_id, so PostgreSQL assigns its own id. Example: columns (id,
		// name) keyed by id give "slave_id, name" here and "src.id, src.name" in getSrcFields.
		return ret.map(field -> (ID.equalsIgnoreCase(field) ? SLAVE_ID : getDestFieldMapper(table, field))).collect(Collectors.joining(", "));
	}

	// rewrites the H2 ids to the ids assigned in PostgreSQL, including the referencing tables. A new
	// id may be the old id of another row, so each row first takes its negated new id and then the
	// new id: no id is taken twice, and no link is rewritten twice.
	private void refreshDependencies(Connection pgConnect, Connection h2Connect, ImportTable table, Long factoryId, String pkey, ProgressCallback callback) throws Exception {
		// Customer and supplier ids are held in tcounterparty_id of addresses and directions, so
		// those links are rewritten with the ids.
		boolean isContractors = "CONTRACTORS.TCUSTOMERS".equalsIgnoreCase(table.toString()) || "CONTRACTORS.TSUPPLIERS".equalsIgnoreCase(table.toString());
		// The ids of these two tables are held in parent_id of SETTINGS.TPARENTS, which is
		// rewritten with them.
		boolean isParents = "SETTINGS.TCATALOG_NAMES".equalsIgnoreCase(table.toString()) || "SETTINGS.TELEMENTS".equalsIgnoreCase(table.toString());
		boolean isColors = "STOCK.TCOLORS".equalsIgnoreCase(table.toString());
		List<Long> insideColorIds = new ArrayList<>();
		List<Long> outsideColorIds = new ArrayList<>();
		// the PostgreSQL id of each H2 id
		Map<Long, Long> newIds = new HashMap<>();
		// Ids of colors that point at themselves are gathered before the H2 ids are rewritten.
		// Afterwards, each such row, found by its new id, gets that id as its link.
		if (isColors && !isColorsImported) {
			// Only on the first colors pass. The links pass runs after isColorsImported is set and
			// skips this step.
			try (PreparedStatement stmt = h2Connect.prepareStatement("select id from " + table + " where id = outside_tcolor_id")) {
				stmt.execute();
				try (ResultSet rs = stmt.getResultSet()) {
					while (rs.next()) {
						outsideColorIds.add(rs.getLong(1));
					}
				}
			}
			try (PreparedStatement stmt = h2Connect.prepareStatement("select id from " + table + " where id = inside_tcolor_id")) {
				stmt.execute();
				try (ResultSet rs = stmt.getResultSet()) {
					while (rs.next()) {
						insideColorIds.add(rs.getLong(1));
					}
				}
			}
		}
		// Each matched pair gives the new and the old id. join_cnt counts the pairs and src_cnt
		// counts the temp rows. After the insert, every temp row must match exactly one live row,
		// so the two counts are equal. For example, 500 temp rows with 498 matches throws before
		// H2 is changed.
		try (PreparedStatement stmt = pgConnect.prepareStatement(new StringBuilder()
				.append("select dest.id, src.id, count(1) over () as join_cnt, (select count(1) from ").append(TMP_TABLE).append(") as src_cnt from ").append(table)
				.append(" dest join " ).append(TMP_TABLE).append(" src on ").append(pkey)
				.append(" where not dest.del and dest.").append(TFACTORY_ID).append(" = ?").toString())) {
			stmt.setLong(1, factoryId);
			stmt.execute();
			try (ResultSet rs = stmt.getResultSet();
					PreparedStatement h2Stmt = h2Connect.prepareStatement(new StringBuilder()
							.append("update ").append(table).append(" set ").append(ID).append(" = ? where ").append(ID).append(" = ?").toString());
					PreparedStatement addressStmt = isContractors ? h2Connect.prepareStatement("update CONTRACTORS.TADDRESSES set tcounterparty_id = ? where tcounterparty_id = ?") : null;
					PreparedStatement directionsStmt = isContractors ? h2Connect.prepareStatement("update CONTRACTORS.TDIRECTIONS set tcounterparty_id = ? where tcounterparty_id = ?") : null;
					PreparedStatement parentsStmt = isParents ? h2Connect.prepareStatement("update SETTINGS.TPARENTS set parent_id = ? where parent_id = ?") : null;
					) {
				int count = 0;
				int batchSize = 1000;
				int dots = 0;
				while (rs.next()) {
					if (!Objects.equals(rs.getLong(3), rs.getLong(4)))
						throw new Exception("Ошибка контрольной суммы при импорте " + table);
					// First step: H2 id 5 with new id 12 becomes -12. Negative values cannot clash
					// with the positive ids that are still waiting to be rewritten.
					h2Stmt.setLong(1, -rs.getLong(1));
					h2Stmt.setLong(2, rs.getLong(2));
					h2Stmt.addBatch();
					newIds.put(rs.getLong(2), rs.getLong(1));
					if (isContractors) {
						addressStmt.setLong(1, -rs.getLong(1));
						addressStmt.setLong(2, rs.getLong(2));
						addressStmt.addBatch();
						directionsStmt.setLong(1, -rs.getLong(1));
						directionsStmt.setLong(2, rs.getLong(2));
						directionsStmt.addBatch();
					}
					if (isParents) {
						parentsStmt.setLong(1, -rs.getLong(1));
						parentsStmt.setLong(2, rs.getLong(2));
						parentsStmt.addBatch();
					}
					count++;
					// Batches are flushed every 1000 rows. Progress draws up to 7 dots in
					// proportion to join_cnt. For example, with join_cnt 4000, after 1000 rows
					// 7*1000/4000 = 1.75 gives two dots.
					if (count % 1000 == 0) {
						h2Stmt.executeBatch();
						if (isContractors) {
							addressStmt.executeBatch();
							directionsStmt.executeBatch();
						}
						if (isParents) {
							parentsStmt.executeBatch();
						}
						if (callback != null)
							for (; dots < 7.0 * count / rs.getLong(3); dots++)
								callback.setProgress(".", 0, 0);
					}
				}
				// Flushes the rows left after the last full thousand, which must happen before the
				// second step reads the negated ids.
				h2Stmt.executeBatch();
				if (isContractors) {
					addressStmt.executeBatch();
					directionsStmt.executeBatch();
				}
				if (isParents) {
					parentsStmt.executeBatch();
				}
				// The second step: each negated id becomes the new id. A row is updated on its own,
				// as H2 carries the change to the rows that point at it.
				List<PreparedStatement> stmts = Arrays.asList(h2Stmt, addressStmt, directionsStmt, parentsStmt);
				for (Long id : newIds.values()) {
					for (PreparedStatement h2Update : stmts) {
						if (h2Update != null) {
							h2Update.setLong(1, id);
							h2Update.setLong(2, -id);
							h2Update.addBatch();
						}
					}
				}
				for (PreparedStatement h2Update : stmts) {
					if (h2Update != null)
						h2Update.executeBatch();
				}
				// Completes the row of 7 dots for small or finished tables.
				if (callback != null)
					for (; dots < 7; dots++)
						callback.setProgress(".", 0, 0);
			}
		}
		// Gives each self-linked color its own new id as its link. getOrDefault keeps the old id
		// for a row that found no match. Example: H2 color 7 linked to itself, with new id 40,
		// ends up as row 40 linking to 40.
		if (isColors && !isColorsImported) {
			if (!outsideColorIds.isEmpty())
				try (PreparedStatement stmt = h2Connect.prepareStatement(new StringBuilder()
						.append("update ").append(table).append(" set outside_tcolor_id = ").append(ID).append(" where ").append(ID).append(" = ?").toString())) {
					for (Long id : outsideColorIds) {
						stmt.setLong(1, newIds.getOrDefault(id, id));
						stmt.addBatch();
					}
					stmt.executeBatch();
				}

			if (!insideColorIds.isEmpty())
				try (PreparedStatement stmt = h2Connect.prepareStatement(new StringBuilder()
						.append("update ").append(table).append(" set inside_tcolor_id = ").append(ID).append(" where ").append(ID).append(" = ?").toString())) {
					for (Long id : insideColorIds) {
						stmt.setLong(1, newIds.getOrDefault(id, id));
						stmt.addBatch();
					}
					stmt.executeBatch();
				}
		}
	}

	/**
	 * Returns counts as {added, updated, deleted}. The steps run in a fixed order: fill the temp
	 * table, fix slave_id, delete, update, insert, then rewrite the ids. The insert must come
	 * before the id rewrite, because only then does every temp row have a target row to join on.
	 */
	private int[] importTable(Connection pgConnect, Connection h2Connect, ImportTable table, Long factoryId, Long userId, boolean isOwnFactory, boolean doAdd, boolean doUpdate, boolean doDelete, ProgressCallback callback) throws Exception {
		logger.debug("import table: " + table);
		int[] tableCnts = { 0, 0, 0 };

		fillTempTable(pgConnect, h2Connect, table);

		boolean isCustomers = "CONTRACTORS.TCUSTOMERS".equalsIgnoreCase(table.toString());
		boolean isSuppliers = "CONTRACTORS.TSUPPLIERS".equalsIgnoreCase(table.toString());
		boolean isColors = "STOCK.TCOLORS".equalsIgnoreCase(table.toString());
		// A table passing through a second time matches on id, because the first pass already gave
		// its H2 rows the PostgreSQL ids.
		String pkey = getPKeyEquality(table, (isCustomers && isCustomersImported)
				|| (isSuppliers && isSuppliersImported) || (isColors && isColorsImported));
		// For the factory's own data, a live row whose slave_id names no row id of the same
		// factory gets its own id as slave_id. Example: row 15 with a null slave_id gets slave_id
		// 15, so H2 id 15 then matches it.
		if (isOwnFactory && table.isIDPrimaryKey()) {
			StringBuilder sql = new StringBuilder("update ").append(table).append(" dest set ").append(SLAVE_ID).append(" = dest.").append(ID)
					.append(" where not dest.del and dest.").append(TFACTORY_ID).append(" = ? and not exists(select 1 from ").append(table).append(" src where src.").append(ID).append(" = dest.").append(SLAVE_ID).append(" and src.").append(TFACTORY_ID).append(" = dest.").append(TFACTORY_ID)
					.append(")");
			try (PreparedStatement st = pgConnect.prepareStatement(sql.toString())) {
				st.setLong(1, factoryId);
				st.executeUpdate();
			}
		}
		// Soft delete: sets del, date_update and last_tuser_id on this factory's live rows that
		// have no matching temp row. "only" leaves tables inheriting from this one untouched.
		if (doDelete) {
			try (PreparedStatement stmt = pgConnect.prepareStatement(
					new StringBuilder().append("update only ").append(table).append(" set del = true, date_update = now(), last_tuser_id = ? where id in (select dest.id from only ").append(table).append(" dest left join ").append(TMP_TABLE).append(" src on ").append(pkey)
					.append(" where not dest.del and dest.").append(TFACTORY_ID).append(" = ? and ").append(getSrcPKeyIsNull(table)).append(")").toString())) {
				stmt.setLong(1, userId);
				stmt.setLong(2, factoryId);
				tableCnts[2] = stmt.executeUpdate();
				logger.debug("deleted: " + tableCnts[2]);
			}
		}
		if (callback != null)
			callback.setProgress(".", 0, 0);
		String setExpr = getSetFields(table);
		if (doUpdate && !setExpr.isEmpty()) {
			// Touches only live rows of the factory that match and differ; date_update and the
			// user are set together with the values.
			try (PreparedStatement stmt = pgConnect.prepareStatement(
					new StringBuilder().append("update only ").append(table).append(" dest set date_update = now(), last_tuser_id = ?, ").append(setExpr).append(" from ").append(TMP_TABLE).append(" src where not dest.del and dest.")
							.append(TFACTORY_ID).append(" = ? and ").append(pkey).append(" and (").append(getDistinctFields(table)).append(")").toString())) {
				stmt.setLong(1, userId);
				stmt.setLong(2, factoryId);
				tableCnts[1] = stmt.executeUpdate();
				logger.debug("updated: " + tableCnts[1]);
			}
		}
		if (callback != null)
			callback.setProgress(".", 0, 0);
		if (doAdd) {
			// Inserts temp rows with no live match for this factory. The factory id is bound
			// twice, once as the value and once in the join.
			try (PreparedStatement stmt = pgConnect.prepareStatement(new StringBuilder().append("insert into ").append(table).append(" (last_tuser_id, ").append(TFACTORY_ID).append(", ").append(getDestFields(table))
					.append(") select ?, ?, ").append(getSrcFields(table)).append(" from ").append(TMP_TABLE).append(" src left join only ").append(table)
					.append(" dest on not dest.del and dest.").append(TFACTORY_ID).append(" = ? and ").append(pkey).append(" where dest.").append(TFACTORY_ID).append(" is null and ")
					.append(getDestPKeyIsNull(table)).toString())) {
				stmt.setLong(1, userId);
				stmt.setLong(2, factoryId);
				stmt.setLong(3, factoryId);
				tableCnts[0] = stmt.executeUpdate();
				logger.debug("added: " + tableCnts[0]);
			}
		}
		if (callback != null)
			callback.setProgress(".", 0, 0);
		logger.debug("refresh: " + table);
		// Runs after the insert so every temp row has a PostgreSQL id to take.
		refreshDependencies(pgConnect, h2Connect, table, factoryId, pkey, callback);

		// Set only after the pass has finished, so the next pass of the same table matches on id.
		isCustomersImported |= isCustomers;
		isSuppliersImported |= isSuppliers;
		isColorsImported |= isColors;
		logger.debug("done: " + table);
		if (callback != null)
			callback.setProgress(" ", 0, 0);
		return tableCnts;
	}

	/**
	 * Runs the full merge with add, update and delete all enabled.
	 */
	private int[] importTable(Connection pgConnect, Connection h2Connect, ImportTable table, Long factoryId, Long userId, boolean isOwnFactory, boolean isLoadPrices, boolean isLoadContractors, ProgressCallback callback) throws Exception {
		boolean doAdd = true;
		boolean doUpdate = true;
		boolean doDelete = true;
		return importTable(pgConnect, h2Connect, table, factoryId, userId, isOwnFactory, doAdd, doUpdate, doDelete, callback);
	}

	/**
	 * Adds an edge for every foreign key H2 reports. References into the contractors schema or to
	 * CATALOG.TSERVICES are skipped when those tables were dropped by filterTable. Any other
	 * missing referenced table throws.
	 */
	private static void createDependencies(Map<String, ImportTable> tables, DatabaseMetaData metaData, boolean isLoadPrices, boolean isLoadContractors) throws Exception {
		ImportTable cust = tables.get("CONTRACTORS.TCUSTOMERS");
		ImportTable supl = tables.get("CONTRACTORS.TSUPPLIERS");
		for (ImportTable tbl : tables.values()) {
			try (ResultSet rs = metaData.getImportedKeys(null, tbl.getScheme(), tbl.getTable())) {
				while (rs.next()) {
					String schema = rs.getString("PKTABLE_SCHEM");
					String fkTableName = schema + "." + rs.getString("PKTABLE_NAME");

					if (("CONTRACTORS".equalsIgnoreCase(schema) && !isLoadContractors)
							|| ("CATALOG.TSERVICES".equalsIgnoreCase(fkTableName) && !isLoadPrices))
						continue;
					ImportTable ftbl = tables.get(fkTableName);
					if (ftbl == null) 
						throw new Exception("Зависимая таблица " + fkTableName + " не найдена");
					tbl.addDependency(ftbl);
				}
				// Directions are ordered after both customers and suppliers by added edges, since
				// their tcounterparty_id is rewritten when those tables are imported.
				if ("CONTRACTORS.TDIRECTIONS".equalsIgnoreCase(tbl.toString()) && cust != null && supl != null) {
					tbl.addDependency(cust);
					tbl.addDependency(supl);
				}

				if ("SETTINGS.TPARENTS".equalsIgnoreCase(tbl.toString())) {
					tbl.addDependency(tables.get("SETTINGS.TCATALOG_NAMES"));
					tbl.addDependency(tables.get("SETTINGS.TELEMENTS"));
				}
			}
		}
		// customers and suppliers are imported before addresses; their address links go in a later pass
		if (cust != null && supl != null) {
			ImportTable adr = tables.get("CONTRACTORS.TADDRESSES");
			cust.removeDependency(adr);
			supl.removeDependency(adr);
			// Customers and suppliers are imported without taddress_id. Two extra tables, holding
			// only id and taddress_id and depending on addresses, fill it in after the addresses.
			// They are stored under _ADR keys so they do not replace the main entries, and because
			// the main tables have already run, they match on id.
			TableColumn id = cust.getColumn("ID");
			TableColumn aid = cust.getColumn("TADDRESS_ID");
			cust.removeColumn(aid.getName());
			supl.removeColumn(aid.getName());
			adr.addDependency(cust);
			adr.addDependency(supl);
			ImportTable custAdr = new ImportTable("CONTRACTORS", "TCUSTOMERS");
			custAdr.setPrimaryKey(cust.getPrimaryKey());
			custAdr.addDependency(adr);
			custAdr.addColumn(id);
			custAdr.addColumn(aid);
			tables.put("CONTRACTORS.TCUSTOMERS_ADR", custAdr);
			ImportTable suplAdr = new ImportTable("CONTRACTORS", "TSUPPLIERS");
			suplAdr.setPrimaryKey(supl.getPrimaryKey());
			suplAdr.addDependency(adr);
			suplAdr.addColumn(id);
			suplAdr.addColumn(aid);
			tables.put("CONTRACTORS.TSUPPLIERS_ADR", suplAdr);
		}
	}
	@Override
	public void doImport(Connection h2Connection, Connection pgConnection, Long factoryId, Long userId, boolean isOwnFactory, boolean isLoadPrices, boolean isLoadConsistRemains, boolean isLoadContractors, ProgressCallback callback) throws Exception {
		this.isLoadPrices = isLoadPrices;
		this.isLoadConsistRemains = isLoadConsistRemains;
		this.isLoadContractors = isLoadContractors;
		Map<String, ImportTable> tables = new HashMap<>();
		DatabaseMetaData metaData = h2Connection.getMetaData();
		// The counter procedure is called and committed on its own before any table is read; if it
		// fails, the transaction is rolled back and the error is passed on.
		try (CallableStatement stmt = pgConnection.prepareCall("{ call import57.clear_counter(?) }")) {
			stmt.setLong(1, factoryId);
			stmt.execute();
			pgConnection.commit();
		} catch (Exception e) {
			pgConnection.rollback();
			throw e;
		}
		try (ResultSet rs = metaData.getTables(null, null, null, new String[] { "TABLE" })) {
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME");
				String schem = rs.getString("TABLE_SCHEM");
				// PUBLIC.VERSION is never imported.
				if ("PUBLIC".equalsIgnoreCase(schem) && "VERSION".equalsIgnoreCase(name))
					continue;
				ImportTable tbl = new ImportTable(schem, name);
				try (ResultSet pkRs = metaData.getPrimaryKeys(null, schem, name)) {
					while (pkRs.next()) {
						tbl.addPrimaryKey(pkRs.getString("COLUMN_NAME"));
					}
				}
				try (ResultSet colRs = metaData.getColumns(null, schem, name, null)) {
					while (colRs.next()) {
						// A column counts as nullable only when IS_NULLABLE is YES; an unknown
						// value makes it not null in the temp table.
						tbl.addColumn(colRs.getString("COLUMN_NAME"), colRs.getString("REMARKS"), "YES".equalsIgnoreCase(colRs.getString("IS_NULLABLE")));
					}
				}
				// A null result drops the table from the import.
				tbl = filterTable(h2Connection, pgConnection, tbl);
				if (tbl != null) {
					tables.put(tbl.toString(), tbl);
				}
			}
		}
		createDependencies(tables, metaData, isLoadPrices, isLoadContractors);

		// topological sort into levels; self-references are ignored
		Set<ImportTable> used = new HashSet<>();
		List<List<ImportTable>> sorted = new ArrayList<>();
		for (;;) {
			List<ImportTable> newLevel = tables.values().stream()
					.filter(tbl -> !used.contains(tbl) && used.containsAll(tbl.getDependencies().stream().filter(d -> d != tbl).collect(Collectors.toSet())))
					.collect(Collectors.toList());
			if (newLevel.isEmpty()) {
				break;
			}
			used.addAll(newLevel);
			sorted.add(newLevel);
		}
		// Tables never placed are part of a cycle, and the import stops before any data is
		// written.
		Set<ImportTable> remaining = new HashSet<>(tables.values());
		remaining.removeAll(used);
		if (!remaining.isEmpty())
			throw new Exception("Обнаружена циклическая зависимость в таблицах: " + remaining);

		// colors reference themselves, so those references are imported in a separate pass right after
		for (int i = 0; i < sorted.size(); i++) {
			List<ImportTable> tbls = sorted.get(i);
			ImportTable colors = tbls.stream().filter(tbl -> "STOCK.TCOLORS".equalsIgnoreCase(tbl.toString())).findFirst().orElse(null);
			if (colors == null)
				continue;
			ImportTable colors2 = new ImportTable(colors.getScheme(), colors.getTable());
			colors2.setPrimaryKey(colors.getPrimaryKey());
			colors2.addColumn(colors.getColumn("ID"));
			colors2.addColumn(colors.getColumn("OUTSIDE_TCOLOR_ID"));
			colors2.addColumn(colors.getColumn("INSIDE_TCOLOR_ID"));
			colors2.addDependency(colors);
			colors.removeColumn("OUTSIDE_TCOLOR_ID");
			colors.removeColumn("INSIDE_TCOLOR_ID");
			colors.removeDependency(colors);
			sorted.add(i + 1, Arrays.asList(colors2));
			break;
		}
		long processed = 0;
		for (List<ImportTable> tbls : sorted) {
			for (ImportTable table : tbls)
				try {
					if (callback != null)
						callback.setProgress("импорт " + table.getTable().toLowerCase() + " ", 0, -1);

					// A stats row with count 0 is written before the table starts.
					try (PreparedStatement stmt = pgConnection
							.prepareStatement("insert into dbstat.timport_stats (fid, tmst, msg, cnt) values (?, ?, ?, ?)")) {
						stmt.setLong(1, factoryId);
						stmt.setTimestamp(2, new Timestamp(new Date().getTime()));
						stmt.setString(3, "импорт [6.1] " + (table.getScheme() + "." + table.getTable()).toLowerCase());
						stmt.setInt(4, 0);
						stmt.execute();
					}

					int[] tableCnts = importTable(pgConnection, h2Connection, table, factoryId, userId, isOwnFactory, isLoadPrices, isLoadContractors, callback);

					// One statement is reused for three stats rows: the deleted, updated and added
					// counts.
					try (PreparedStatement stmt = pgConnection.prepareStatement("insert into dbstat.timport_stats (fid, tmst, msg, cnt) values (?, ?, ?, ?)")) {
						stmt.setLong(1, factoryId);
						stmt.setTimestamp(2, new Timestamp(new Date().getTime()));
						stmt.setString(3, "удаление " + (table.getScheme() + "." + table.getTable()).toLowerCase());
						stmt.setInt(4, tableCnts[2]);
						stmt.execute();

						stmt.setString(3, "обновление " + (table.getScheme() + "." + table.getTable()).toLowerCase());
						stmt.setInt(4, tableCnts[1]);
						stmt.execute();

						stmt.setString(3, "добавление " + (table.getScheme() + "." + table.getTable()).toLowerCase());
						stmt.setInt(4, tableCnts[0]);
						stmt.execute();
					}
					// Adds this table's counts to the factory's running totals in
					// import57.tcounts.
					try (PreparedStatement stmt = pgConnection.prepareStatement(
							"update import57.tcounts set adds = adds + ?, upds = upds + ?, dels = dels + ? where tfactory_id = ?")) {
						stmt.setInt(1, tableCnts[0]);
						stmt.setInt(2, tableCnts[1]);
						stmt.setInt(3, tableCnts[2]);
						stmt.setLong(4, factoryId);
						stmt.execute();
					}
					// Each table is committed on both sides before the next one, and the temp
					// table is dropped here.
					pgConnection.commit();
					h2Connection.commit();
					if (callback != null)
						callback.setProgress("(A: " + tableCnts[0] + ", U: " + tableCnts[1] + ", D: " + tableCnts[2] + ")", ++processed, used.size() + 1);
				} catch (Exception e) {
					// Only the current table is rolled back; tables committed earlier stay
					// imported.
					pgConnection.rollback();
					h2Connection.rollback();
					throw e;
				}
		}
	}

	/**
	 * Returns null to drop a table or the same table with columns removed. It depends on the load
	 * flags that doImport sets beforehand. A null input is returned as null.
	 */
	protected ImportTable filterTable(Connection h2Connection, Connection pgConnection, ImportTable tbl) throws Exception {
		if (tbl == null)
			return tbl;
		if ("STOCK.TCONSIST_REMAINS".equalsIgnoreCase(tbl.toString()) && !isLoadConsistRemains)
			return null;
		if (!isLoadPrices) {
			if ("CONTRACTORS.TSUPPLIER_PRICES".equalsIgnoreCase(tbl.toString())
					|| "SETTINGS.TPRICES".equalsIgnoreCase(tbl.toString())
					|| "CATALOG.TPAYMENTS".equalsIgnoreCase(tbl.toString())
					|| "CATALOG.TSERVICES".equalsIgnoreCase(tbl.toString()))
				return null;
			// Without prices, the discount link is removed from customers and suppliers, so
			// nothing refers to a dropped table.
			if ("CONTRACTORS.TCUSTOMERS".equalsIgnoreCase(tbl.toString())
					|| "CONTRACTORS.TSUPPLIERS".equalsIgnoreCase(tbl.toString()))
				tbl.removeColumn("TDISCOUNT_ID");
			if ("STOCK.TMATERIALS".equalsIgnoreCase(tbl.toString())) {
				tbl.removeColumn("PRICE_RUB");
				tbl.removeColumn("COST1");
				tbl.removeColumn("COST2");
				tbl.removeColumn("COST2$");
				tbl.removeColumn("COST3");
				tbl.removeColumn("COST3$");
				tbl.removeColumn("K2");
				tbl.removeColumn("BL_K2");
				tbl.removeColumn("K3");
				tbl.removeColumn("DEBIT_NORM");
			}
			if ("STOCK.TPROPERTIES".equalsIgnoreCase(tbl.toString())) {
				tbl.removeColumn("BLANK_TSUPPLIER_ID");
			}
		}
		if (!isLoadContractors) {
			if ("CONTRACTORS.TADDRESSES".equalsIgnoreCase(tbl.toString())
					|| "CONTRACTORS.TBANKS".equalsIgnoreCase(tbl.toString())
					|| "CONTRACTORS.TCATEGORIES".equalsIgnoreCase(tbl.toString())
					|| "CONTRACTORS.TCUSTOMERS".equalsIgnoreCase(tbl.toString())
					|| "CONTRACTORS.TDIRECTIONS".equalsIgnoreCase(tbl.toString())
					|| "CONTRACTORS.TDOCUMENTS".equalsIgnoreCase(tbl.toString())
					|| "CONTRACTORS.TNOTES".equalsIgnoreCase(tbl.toString()) 
					|| "CONTRACTORS.TSUPPLIER_PRICES".equalsIgnoreCase(tbl.toString()) 
					|| "CONTRACTORS.TSUPPLIERS".equalsIgnoreCase(tbl.toString())) 
				return null;
			// Without contractors, the recipient links are removed from these accessories tables.
			if ("ACCESSORIES.TALWAYS".equalsIgnoreCase(tbl.toString())
					|| "ACCESSORIES.TCALCULATED".equalsIgnoreCase(tbl.toString())
					|| "ACCESSORIES.TCELLS_ALWAYS".equalsIgnoreCase(tbl.toString())
					|| "ACCESSORIES.TCELLS_CALCULATED".equalsIgnoreCase(tbl.toString())
					|| "ACCESSORIES.TGROUPS".equalsIgnoreCase(tbl.toString())
					|| "ACCESSORIES.TRANGES_CALCULATED".equalsIgnoreCase(tbl.toString()))
				tbl.removeColumn("TRECIPIENT_ID");
			if ("STOCK.TPROPERTIES".equalsIgnoreCase(tbl.toString())) {
				tbl.removeColumn("BLANK_TSUPPLIER_ID");
				tbl.removeColumn("INCOMING_TRECIPIENT_ID");
				tbl.removeColumn("OUTGO_TRECIPIENT_ID");
				tbl.removeColumn("OUTGO_TRECYCLER_ID");
				tbl.removeColumn("OUTGO_TSUPPLIER_ID");
				tbl.removeColumn("WRITE_OFF_TRECIPIENT_ID");
				tbl.removeColumn("WRITE_OFF_TSUPPLIER_ID");
			}
		}
		if ("SETTINGS.TELEMENTS".equalsIgnoreCase(tbl.toString())) {
			// Fills telement_type_id in H2 from the PostgreSQL element types, matching npp, and
			// commits this before the copy. ELEMENT_TYPE_NPP is then removed from the column list.
			try (PreparedStatement updStmt = h2Connection.prepareStatement(
					"update SETTINGS.TELEMENTS set telement_type_id = ? where element_type_npp = ?");
					Statement selStmt = pgConnection.createStatement();
					ResultSet rs = selStmt.executeQuery("select id, npp from catalog.telement_types")) {
				while (rs.next()) {
					updStmt.setLong(1, rs.getLong("id"));
					updStmt.setLong(2, rs.getLong("npp"));
					updStmt.addBatch();
				}
				updStmt.executeBatch();
				h2Connection.commit();
			} catch (Exception e) {
				h2Connection.rollback();
				throw e;
			}
			tbl.removeColumn("ELEMENT_TYPE_NPP");
		}
		return tbl;
	}

	/**
	 * Returns the H2 column name unchanged. Every src. fragment in the built SQL is named through
	 * this method.
	 */
	protected String getSrcFieldMapper(ImportTable table, String field) {
		return field;
	}

	/**
	 * Returns the PostgreSQL column name unchanged. Every dest. and insert column name is produced
	 * through this method, except id, which is written as slave_id.
	 */
	protected String getDestFieldMapper(ImportTable table, String field) {
		return field;
	}
}
