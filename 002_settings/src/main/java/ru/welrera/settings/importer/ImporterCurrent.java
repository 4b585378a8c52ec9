/*
 * Imports one factory's data from an H2 database into PostgreSQL, one table at a time. doImport
 * first resets the counters. It then reads the H2 tables, keys and columns through JDBC metadata,
 * trims them with filterTable and links them by foreign keys in createDependencies. The tables are
 * sorted into levels so that each table comes after the tables it depends on, and colors get a
 * second pass. For each table, fillTempTable streams the H2 rows through COPY into a temporary
 * table; importTable then soft-deletes, updates and inserts destination rows matched by primary
 * key; and refreshDependencies rewrites the H2 ids to the PostgreSQL ids. Both connections are
 * committed after each table, and both are rolled back when a table fails.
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

/**
 * Keeps state for doImport: the load flags chosen by the caller, which filterTable reads, and
 * three flags recording whether customers, suppliers and colors were already imported. Those three
 * make later passes of the same table compare ids directly. doImport does not reset them, so they
 * stay set for any later call on the same instance.
 */
@ImporterVersion("1.16")
public class ImporterCurrent implements Importer {
	private static Logger logger = LoggerFactory.getLogger(ImporterCurrent.class);
	/**
	 * Primary key column name. Unless a table is compared by id, it is matched against slave_id in
	 * PostgreSQL. It is always compared ignoring case, since the H2 names are looked up in upper
	 * case elsewhere.
	 */
	protected static final transient String ID = "id";

	/**
	 * Destination column that receives the H2 id on insert and serves as the match target in
	 * getPKeyEquality for the first pass of a table.
	 */
	private static final transient String SLAVE_ID = "slave_id";
	private static final transient String TFACTORY_ID = "tfactory_id";
	/**
	 * Name of the temporary table that holds one source table at a time. It is created with "on
	 * commit drop", so each table import must end in a commit before the next createTempTable can
	 * reuse the name.
	 */
	private static final transient String TMP_TABLE = "tmp_import";

	/**
	 * Set after the first import of a table with this name. A later pass over the same table then
	 * compares src.id with dest.id, because refreshDependencies has already rewritten the H2 ids
	 * to PostgreSQL ids.
	 */
	private boolean isColorsImported = false;
	private boolean isCustomersImported = false;
	private boolean isSuppliersImported = false;

	/**
	 * Load flags copied from the doImport arguments. filterTable reads them to drop tables or
	 * columns.
	 */
	protected boolean isLoadPrices;
	protected boolean isLoadConsistRemains;
	protected boolean isLoadContractors;
	protected boolean isLoad1C;

	/**
	 * Turns bigserial into bigint for the temp table, so copied values are stored as they are. Any
	 * other type string is returned unchanged, in its original case; only the match ignores case.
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
	 * Builds one line of PostgreSQL COPY text format. Backslash, CR, LF and tab are escaped, and
	 * null is written as \N, the default NULL marker of the COPY, which no escaped text can equal.
	 * Integral floats drop the fraction. Example: 3.0f, null, "a\tb" gives "3\t\N\ta\\tb".
	 */
	public static String joinToStr(ResultSet row, String separator) throws SQLException {
		StringBuilder ret = new StringBuilder();
		
		int size = row.getMetaData().getColumnCount();
		for (int i = 1; i <= size; i++) {
			Object param = row.getObject(i);
			if (param != null) {
				if (param instanceof Float) {
					float v = (Float)param;
					// Integral floats print without ".0"; for example, 3.0f gives 3. A float
					// outside the int range fails this test and keeps Float.toString form, such as
					// 3.0E10.
					if (v == (int)v) {
						ret.append(separator).append((int)v);
					} else {
						ret.append(separator).append(v);
					}
				} else if (param instanceof Double) {
					double v = (Double)param;
					if (v == (long)v) {
						ret.append(separator).append((long)v);
					} else {
						ret.append(separator).append(v);
					}
				} else if (param instanceof Enum<?>) {
					// Enums are written by name(), so a toString override on the enum does not
					// change the copied text.
					ret.append(separator).append(((Enum<?>)param).name());
				} else {
					//если что-то надо исключить, это делается здесь 
					ret.append(separator).append(param.toString()
							.replace("\\", "\\\\")
							.replace("\r", "\\r")
							.replace("\n", "\\n")
							.replace("\t", "\\t"));
				}
			} else {
				ret.append(separator).append("\\N");
			}
		}
		
		// Every value is preceded by the separator, so the first one is cut off. With zero columns
		// the result is "". A single empty-string column also gives "".
		int sepLength = separator.length();
		return ret.length() > sepLength ? ret.substring(sepLength) : "";
	}

	/**
	 * Builds a statement such as "create temp table tmp_import (a bigint not null, b text, PRIMARY
	 * KEY(a)) on commit drop". Each column ends with ", ", which the PRIMARY KEY clause follows.
	 */
	private static void createTempTable(Connection pgConnect, ImportTable table) throws Exception {
		logger.debug("create temp table: " + table);

		StringBuilder sql = new StringBuilder("create temp table ")
				.append(TMP_TABLE)
				.append(" (");
		
		try (final Statement st = pgConnect.createStatement()) {
			for (TableColumn col: table.getColumns()) {
				sql.append(col.getName()).append(" ")
						.append(castType(col.getType()))
						.append(col.isNullable() ? "" : " not null")
						.append(", ");
			}
			
			sql.append("PRIMARY KEY(")
					.append(table.getPrimaryKey().stream().collect(Collectors.joining(", ")))
					.append(")");
			
			sql.append(") on commit drop");
	
			st.execute(sql.toString());
		}
	}
	
	/**
	 * Must run in the same PostgreSQL transaction as the importTable steps that read tmp_import,
	 * since the commit drops it.
	 */
	private static void fillTempTable(Connection pgConnect, Connection h2Connect, ImportTable table) throws Exception {
		createTempTable(pgConnect, table);
		final String columns = table.getColumns().stream()
				.map(col -> {
					// The interval column of SETTINGS.TCNC is selected from H2 as a quoted
					// upper-case name so H2 reads it as an identifier. The quotes are stripped
					// again for the COPY column list.
					if ("SETTINGS.TCNC".equalsIgnoreCase(table.toString())
							&& "interval".equalsIgnoreCase(col.getName())) {
						return '"' + col.getName().toUpperCase() + '"';
					} else {
						return col.getName();
					}
				})
				.collect(Collectors.joining(", "));

		try (Statement selectStmt = h2Connect.createStatement();
				ResultSet rset = selectStmt.executeQuery("select " + columns + " from " + table);) {

			logger.debug("fill temp table: " + table);
			
			// Adapts the H2 result set to a byte stream for COPY. Only the current row's UTF-8
			// bytes are held. When they run out, the next row is fetched and joined with tabs, and
			// -1 is returned after the last row.
			InputStream is = new InputStream() {
				private byte[] buf = null;
				private int cur = 0;
			
				@Override
				public int read() throws IOException {
					if (buf == null || cur >= buf.length) {
						try {
							// read can only throw IOException, so SQL and encoding errors are
							// wrapped in it for CopyManager to report.
							if (rset.next()) {
								String row = ImporterCurrent.joinToStr(rset, "\t") + System.lineSeparator();

								buf = row.getBytes("UTF-8");
								cur = 0;
							} else {
								buf = null;
							}
						} catch (Exception e) {
							throw new IOException(e);
						}
					}
					return buf != null ? buf[cur++] : -1;
				}
			};

			try (InputStream data = is) {
				// Tab delimiter and the default text format match joinToStr, including \N for
				// null. The column order is the same as in the H2 select.
				String query = new StringBuilder("COPY ")
						.append(TMP_TABLE)
						.append(" (")
						.append(columns.replace("\"", ""))
						.append(") FROM STDIN WITH DELIMITER '\t'")
						.toString();
				
				// CopyManager needs the PostgreSQL BaseConnection. A Hikari pool proxy is
				// unwrapped first; any other connection is cast directly and fails with
				// ClassCastException if it is not a PostgreSQL one.
				CopyManager copyManager = new CopyManager(
						(BaseConnection)(pgConnect instanceof HikariProxyConnection
							? pgConnect.unwrap(BaseConnection.class) : pgConnect));
				
				copyManager.copyIn(query, data);
			}
		}		
	}

	/**
	 * Builds the join condition between tmp_import (src) and the destination (dest). Key [id] with
	 * isCompareById false gives "src.id = dest.slave_id". Key [a, b] gives "src.a = dest.a and
	 * src.b = dest.b".
	 */
	private String getPKeyEquality(ImportTable table, boolean isCompareById) {
		return table.getPrimaryKey().stream()
				.map(field -> "src." + getSrcFieldMapper(table, field)
                        + " = dest." + (ID.equalsIgnoreCase(field) && !isCompareById
                                ? SLAVE_ID
								: getDestFieldMapper(table, field)))
				.collect(Collectors.joining(" and "));
	}
	
	/**
	 * Used after a left join from dest to src: a destination row with no source match has every
	 * src key column null, for example "src.a is null and src.b is null".
	 */
	private String getSrcPKeyIsNull(ImportTable table) {
		return table.getPrimaryKey().stream()
				.map(field -> "src." + getSrcFieldMapper(table, field) + " is null")
				.collect(Collectors.joining(" and "));
	}
	
	/**
	 * The mirror of getSrcPKeyIsNull for the insert: it selects source rows that found no live
	 * destination row.
	 */
	private String getDestPKeyIsNull(ImportTable table) {
		return table.getPrimaryKey().stream()
				.map(field -> "dest." + getDestFieldMapper(table, field) + " is null")
				.collect(Collectors.joining(" and "));
	}
	
	/**
	 * Assignments for the update, skipping key columns and id; for example, "name = src.name,
	 * price = src.price". The result is empty when every column is a key or id, and importTable
	 * then skips the update.
	 */
	private String getSetFields(ImportTable table) {
		return table.getColumns().stream()
				.map(TableColumn::getName)
				.filter(field -> !table.getPrimaryKey().contains(field) && !ID.equalsIgnoreCase(field))
				.map(field -> getDestFieldMapper(table, field) + " = src." + getSrcFieldMapper(table, field))
				.collect(Collectors.joining(", "));
	}
	
	/**
	 * Restricts the update to rows where some non-key column differs. "is distinct from" treats
	 * null and null as equal, so unchanged rows are neither written nor counted.
	 */
	private String getDistinctFields(ImportTable table) {
		return table.getColumns().stream()
				.map(TableColumn::getName)
				.filter(field -> !table.getPrimaryKey().contains(field) && !ID.equalsIgnoreCase(field))
				.map(field -> "src." + getSrcFieldMapper(table, field) + " is distinct from " +
								"dest." + getDestFieldMapper(table, field))
				.collect(Collectors.joining(" or "));
	}
	
	/**
	 * Must list columns in the same order and with the same filter as getDestFields, because the
	 * insert pairs the two lists by position. id is included only when it is the primary key.
	 */
	private String getSrcFields(ImportTable table) {
		Stream<String> ret = table.getColumns().stream()
				.map(TableColumn::getName);
		
		if (!table.isIDPrimaryKey()) {
			ret = ret.filter(field -> !ID.equalsIgnoreCase(field));
		}
		
		return ret.map(field -> "src." + getSrcFieldMapper(table, field))
				.collect(Collectors.joining(", "));
	}
	
	/**
	 * Same filter as getSrcFields. A kept id column is written to slave_id, so dest.id is not
	 * taken from H2.
	 */
	private String getDestFields(ImportTable table) {
		Stream<String> ret = table.getColumns().stream()
				.map(TableColumn::getName);
		
		if (!table.isIDPrimaryKey()) {
			ret = ret.filter(field -> !ID.equalsIgnoreCase(field));
		}
		
		return ret.map(field -> ID.equalsIgnoreCase(field)
						? SLAVE_ID
						: getDestFieldMapper(table, field))
				.collect(Collectors.joining(", "));
	}
	
	/**
	 * Rewrites ids in H2 after a table is imported, and also rewrites the columns that point at
	 * them without a declared key: tcounterparty_id for contractors and parent_id for parents. For
	 * colors, rows whose outside or inside color id equals their own id are re-pointed at their
	 * new id. A new id may be the old id of another row, so each row first takes its negated new
	 * id and then the new id: no id is taken twice, and no link is rewritten twice.
	 */
	private void refreshDependencies(Connection pgConnect, Connection h2Connect, ImportTable table, Long factoryId,
									 String pkey, ProgressCallback callback) throws Exception {
		final boolean isContractors = "CONTRACTORS.TCUSTOMERS".equalsIgnoreCase(table.toString())
				|| "CONTRACTORS.TSUPPLIERS".equalsIgnoreCase(table.toString());
		final boolean isParents =
				"SETTINGS.TCATALOG_NAMES".equalsIgnoreCase(table.toString()) ||
				"SETTINGS.TELEMENTS".equalsIgnoreCase(table.toString());
		final boolean isColors = "STOCK.TCOLORS".equalsIgnoreCase(table.toString());

		List<Long> insideColorIds = new ArrayList<>();
		List<Long> outsideColorIds = new ArrayList<>();
		// the PostgreSQL id of each H2 id
		Map<Long, Long> newIds = new HashMap<>();
		
		// Colors whose outside or inside color is the row itself are found by their H2 ids before
		// those ids change. This is done on the first color pass only.
		if (isColors && !isColorsImported) {
			try (PreparedStatement stmt = h2Connect.prepareStatement(new StringBuilder()
							.append("select id")
							.append(" from ").append(table.toString())
							.append(" where ").append(ID)
							.append(" = ")
							.append("outside_tcolor_id")
							.toString())) {
				
				stmt.execute();
				try (ResultSet rs = stmt.getResultSet()) {
					while (rs.next()) {
						outsideColorIds.add(rs.getLong(1));
					}
				}
			}

			try (PreparedStatement stmt = h2Connect.prepareStatement(new StringBuilder()
							.append("select id")
							.append(" from ").append(table.toString())
							.append(" where ").append(ID)
							.append(" = ")
							.append("inside_tcolor_id")
							.toString())) {

				stmt.execute();
				try (ResultSet rs = stmt.getResultSet()) {
					while (rs.next()) {
						insideColorIds.add(rs.getLong(1));
					}
				}
			}
		}
		
		// Joins each live destination row of the factory to its tmp_import row. join_cnt counts
		// all joined rows and src_cnt counts the source rows. Because the insert has already run,
		// each source row should match exactly one row here. When the join returns no rows, the
		// loop and its check do not run.
		try (PreparedStatement stmt = pgConnect.prepareStatement(
				new StringBuilder()
						.append("select dest.id, src.id, " +
								"count(1) over () as join_cnt, " +
								"(select count(1) from ")
						.append(TMP_TABLE)
						.append(") as src_cnt from ")
						.append(table.toString()).append(" dest ")
						.append("join ").append(TMP_TABLE).append(" src ")
						.append("on ").append(pkey).append(" where ")
						.append("not dest.del ")
						.append("and dest.").append(TFACTORY_ID).append(" = ?")
						.toString())) {
			
			stmt.setLong(1, factoryId);
			stmt.execute();
			try (ResultSet rs = stmt.getResultSet();
					PreparedStatement h2Stmt = h2Connect.prepareStatement(new StringBuilder()
							.append("update ").append(table.toString())
							.append(" set ").append(ID)
							.append(" = ? where ").append(ID).append(" = ?")
							.toString());
					PreparedStatement addressStmt = isContractors ? h2Connect.prepareStatement(new StringBuilder()
							.append("update CONTRACTORS.TADDRESSES")
							.append(" set tcounterparty_id")
							.append(" = ? where tcounterparty_id")
							.append(" = ?")
							.toString()) : null;
					PreparedStatement directionsStmt = isContractors ? h2Connect.prepareStatement(new StringBuilder()
							.append("update CONTRACTORS.TDIRECTIONS")
							.append(" set tcounterparty_id")
							.append(" = ? where tcounterparty_id")
							.append(" = ?")
							.toString()) : null;
					PreparedStatement parentsStmt = isParents ? h2Connect.prepareStatement(new StringBuilder()
							.append("update SETTINGS.TPARENTS")
							.append(" set parent_id")
							.append(" = ? where parent_id")
							.append(" = ?")
							.toString()) : null) {
				
				int count = 0;
				int batchSize = 1_000;
				int dots = 0;

				while (rs.next()) {
					// Any difference aborts the import, for example 121 source rows but 120
					// joined. The catch in doImport then rolls back both connections.
					if (!Objects.equals(rs.getLong(3), rs.getLong(4))) {
						throw new Exception("Ошибка контрольной суммы при импорте " + table);
					}

					// Step one stores the negated new id; for example, H2 id 5 mapped to 1042
					// becomes -1042. A negative id cannot equal any positive id still in the
					// table.
					h2Stmt.setLong(1, -rs.getLong(1));
					h2Stmt.setLong(2, rs.getLong(2));
					h2Stmt.addBatch();
					// Maps H2 id to PostgreSQL id. It drives step two and the color fix-up below.
					newIds.put(rs.getLong(2), rs.getLong(1));

					// Contractor ids are also held in tcounterparty_id of addresses and
					// directions, and parent ids in parent_id of TPARENTS. These get the same
					// two-step rewrite.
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
					// Flushes every 1000 rows so the batches stay bounded.
					if (count % batchSize == 0) {
						h2Stmt.executeBatch();
						if (isContractors) {
							addressStmt.executeBatch();
							directionsStmt.executeBatch();
						}
						if (isParents) {
							parentsStmt.executeBatch();
						}
						if (callback != null) {
							// Spreads seven dots over the joined rows. With join_cnt 7000, each
							// flush at 1000, 2000 and so on adds one dot. With 3000 rows, the
							// flushes reach three dots.
							while ((7d * count / rs.getLong(3)) > dots) {
								callback.setProgress(".", 0, 0);
								dots++;
							}
						}
					}
				}
				
				// Flushes the last partial batch, so step two sees every negated id.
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
				// Every non-null statement gets the pair (new id, -new id), so each negated value
				// is set back to positive in the main table and in the linked columns.
				for (Long id: newIds.values()) {
					for (PreparedStatement h2Update: stmts) {
						if (h2Update != null) {
							h2Update.setLong(1, id);
							h2Update.setLong(2, -id);
							h2Update.addBatch();
						}
					}
				}
				for (PreparedStatement h2Update: stmts) {
					if (h2Update != null) {
						h2Update.executeBatch();
					}
				}
				if (callback != null) {
					// Tops the dots up to seven, even when fewer rows or no rows were joined.
					while (dots < 7) {
						callback.setProgress(".", 0, 0);
						dots++;
					}
				}
			}
		}

		// Points the self-referencing colors at their new id. For example, H2 color 5 with outside
		// color 5 and new id 1042 ends with outside_tcolor_id 1042. An id with no mapping is used
		// as it is.
		if (isColors && !isColorsImported) {
			if (!outsideColorIds.isEmpty()) {
				try (PreparedStatement outsideStmt = h2Connect.prepareStatement(new StringBuilder()
								.append("update ").append(table.toString())
								.append(" set outside_tcolor_id")
								.append(" = ").append(ID)
								.append(" where ").append(ID)
								.append(" = ?")
								.toString())) {

					for (Long id: outsideColorIds) {
						outsideStmt.setLong(1, newIds.getOrDefault(id, id));
						outsideStmt.addBatch();
					}

					outsideStmt.executeBatch();
				}
			}

			if (!insideColorIds.isEmpty()) {
				try (PreparedStatement insideUpdStmt = h2Connect.prepareStatement(new StringBuilder()
								.append("update ").append(table.toString())
								.append(" set inside_tcolor_id")
								.append(" = ").append(ID)
								.append(" where ").append(ID)
								.append(" = ?")
								.toString())) {

					for (Long id: insideColorIds) {
						insideUpdStmt.setLong(1, newIds.getOrDefault(id, id));
						insideUpdStmt.addBatch();
					}

					insideUpdStmt.executeBatch();
				}
			}
		}
	}
	
	/**
	 * Applies one source table to PostgreSQL and returns {added, updated, deleted}. The steps are:
	 * fill tmp_import, optionally reset slave_id, soft delete, update, insert, and then
	 * refreshDependencies. Insert must come before refreshDependencies, whose count check expects
	 * every source row to have a live match.
	 */
	private int[] importTable(Connection pgConnect, Connection h2Connect, ImportTable table,
                              Long factoryId, Long userId, boolean isOwnFactory,
                              boolean doAdd, boolean doUpdate, boolean doDelete,
                              ProgressCallback callback) throws Exception {
		logger.debug("import table: " + table);
		int[] tableCnts = new int[]{0, 0, 0};
		
		fillTempTable(pgConnect, h2Connect, table);

		final boolean isCustomers = "CONTRACTORS.TCUSTOMERS".equalsIgnoreCase(table.toString());
		final boolean isSuppliers = "CONTRACTORS.TSUPPLIERS".equalsIgnoreCase(table.toString());
		final boolean isColors = "STOCK.TCOLORS".equalsIgnoreCase(table.toString());
		
		// The first pass of a table matches id against slave_id. Later passes of customers,
		// suppliers or colors match id against id.
		String pkey = getPKeyEquality(table,
				isCustomers && isCustomersImported || isSuppliers && isSuppliersImported || isColors && isColorsImported);
		
		// For the own factory, a live row whose slave_id equals no id of that factory gets
		// slave_id set to its own id. This includes a null slave_id, since "= null" never matches
		// inside not exists. Such rows then match H2 rows carrying that id.
		if (isOwnFactory && table.isIDPrimaryKey()) {
			StringBuilder sql = new StringBuilder()
					.append("update ")
					.append(table)
					.append(" dest")
					.append(" set ")
					.append(SLAVE_ID)
					.append(" = dest.")
					.append(ID)
					.append(" where not dest.del and dest.")
					.append(TFACTORY_ID)
					.append(" = ? and not exists(select 1 from ")
					.append(table)
					.append(" src where ")
					.append("src.").append(ID)
					.append(" = dest.").append(SLAVE_ID)
					.append(" and src.").append(TFACTORY_ID)
					.append(" = dest.").append(TFACTORY_ID)
					.append(")");
			
			try (PreparedStatement st = pgConnect.prepareStatement(sql.toString())) {
				st.setLong(1, factoryId);
				st.executeUpdate();
			}
		}
		
		// Soft delete: live rows of the factory with no source match get del = true and the user
		// and time stamp. "only" leaves out inheriting child tables.
		if (doDelete) {
			try (PreparedStatement stmt = pgConnect.prepareStatement(new StringBuilder()
							.append("update only ").append(table.toString())
							.append(" set del = true, ")
							.append("date_update = now(), ")
							.append("last_tuser_id = ? where ")
							.append(ID)
							.append(" in (select dest.id from only ")
							.append(table.toString())
							.append(" dest left join ")
							.append(TMP_TABLE).append(" src on ").append(pkey)
							.append(" where not dest.del ")
							.append("and dest.").append(TFACTORY_ID).append(" = ? and ")
							.append(getSrcPKeyIsNull(table))
							.append(")")
							.toString())) {
	
				stmt.setLong(1, userId);
				stmt.setLong(2, factoryId);
				tableCnts[2] = stmt.executeUpdate();
				logger.debug("deleted: " + tableCnts[2]);
			}
		}

		// importTable adds three dots, one after each phase; refreshDependencies adds seven, and a
		// space ends the table.
		if (callback != null) {callback.setProgress(".", 0, 0);}
		
		String setExpr = getSetFields(table);
		// Without the setExpr check, an empty assignment list would leave a trailing comma after
		// last_tuser_id.
		if (doUpdate && !setExpr.isEmpty()) {
			try (PreparedStatement stmt = pgConnect.prepareStatement(
					new StringBuilder()
							.append("update only ").append(table.toString()).append(" dest")
							.append(" set date_update = now(), last_tuser_id = ?, ")
							.append(setExpr)
							.append(" from ").append(TMP_TABLE).append(" src")
							.append(" where not dest.del")
							.append(" and dest.").append(TFACTORY_ID).append(" = ?")
							.append(" and ").append(pkey)
							.append(" and (")
							.append(getDistinctFields(table)).append(")")
							.toString())) {
				
				stmt.setLong(1, userId);
				stmt.setLong(2, factoryId);
				tableCnts[1] = stmt.executeUpdate();
				logger.debug("updated: " + tableCnts[1]);
			}
		}

		if (callback != null) {callback.setProgress(".", 0, 0);}
		
		// Inserts source rows that have no live match in this factory. The left join takes the
		// factory id (parameter 3), the del flag and the key, so deleted rows and rows of other
		// factories do not count as matches.
		if (doAdd) {
			try (PreparedStatement stmt = pgConnect.prepareStatement(new StringBuilder()
							.append("insert into ").append(table.toString())
							.append(" (last_tuser_id, ")
							.append(TFACTORY_ID).append(", ")
							.append(getDestFields(table))
							.append(") select ?, ?, ")
							.append(getSrcFields(table))
							.append(" from ").append(TMP_TABLE).append(" src")
							.append(" left join only ").append(table.toString()).append(" dest")
							.append(" on not dest.del and dest.").append(TFACTORY_ID).append(" = ?")
							.append(" and ").append(pkey)
							.append(" where dest.").append(TFACTORY_ID).append(" is null")
							.append(" and ").append(getDestPKeyIsNull(table))
							.toString())) {
	
				stmt.setLong(1, userId);
				stmt.setLong(2, factoryId);
				stmt.setLong(3, factoryId);
				tableCnts[0] = stmt.executeUpdate();
				logger.debug("added: " + tableCnts[0]);
			}
		}
		
		if (callback != null) {callback.setProgress(".", 0, 0);}

		logger.debug("refresh: " + table);
		refreshDependencies(pgConnect, h2Connect, table, factoryId, pkey, callback);
		
		// Set only after a successful pass, so the next pass of a table with the same name
		// compares by id.
		isCustomersImported |= isCustomers;
		isSuppliersImported |= isSuppliers;
		isColorsImported |= isColors;
		
		logger.debug("done: " + table);

		if (callback != null) {callback.setProgress(" ", 0, 0);}

		return tableCnts;
	}
	
	/**
	 * Ignores isLoadPrices and isLoadContractors and always enables add, update and delete.
	 */
	private int[] importTable(Connection pgConnect, Connection h2Connect, ImportTable table,
							  Long factoryId, Long userId, boolean isOwnFactory, boolean isLoadPrices,
							  boolean isLoadContractors, ProgressCallback callback) throws Exception {
		boolean doAdd = true; 
		boolean doUpdate = true; 
		boolean doDelete = true;
		
		return importTable(pgConnect, h2Connect, table, factoryId, userId, isOwnFactory,
				doAdd, doUpdate, doDelete, callback);
	}

	/**
	 * Turns H2 foreign keys into dependencies between ImportTables and adds links that are not
	 * declared as keys. It also breaks the cycle between contractors and addresses by splitting
	 * the address link into a later pass.
	 */
	private static void createDependencies(Map<String, ImportTable> tables, DatabaseMetaData metaData, boolean isLoadPrices, boolean isLoadContractors) throws Exception {
		ImportTable addr;
		TableColumn id;
		TableColumn aid;

		ImportTable cust = tables.get("CONTRACTORS.TCUSTOMERS");
		ImportTable supl = tables.get("CONTRACTORS.TSUPPLIERS");
		
		for (ImportTable tbl: tables.values()) {
			try (ResultSet rs = metaData.getImportedKeys(null, tbl.getScheme(), tbl.getTable());) {
				while (rs.next()) {
					String schema = rs.getString("PKTABLE_SCHEM");
					String fkTableName = schema + '.' + rs.getString("PKTABLE_NAME");
					// References into CONTRACTORS or CATALOG.TSERVICES are skipped when those
					// tables are not loaded, since filterTable has dropped them. Any other
					// reference to a table not in the map throws.
					if ("CONTRACTORS".equalsIgnoreCase(schema) && !isLoadContractors
							|| "CATALOG.TSERVICES".equalsIgnoreCase(fkTableName) && !isLoadPrices) {
						continue;
					}
					ImportTable ftbl = tables.get(fkTableName);
					if (ftbl == null) {
						throw new Exception("Зависимая таблица " + fkTableName + " не найдена");
					} else {
						tbl.addDependency(ftbl);
					}
				}
			}

			// refreshDependencies rewrites tcounterparty_id in directions from both customer and
			// supplier ids, so directions must follow both tables.
			if ("CONTRACTORS.TDIRECTIONS".equalsIgnoreCase(tbl.toString()) && cust != null && supl != null) {
				tbl.addDependency(cust);
				tbl.addDependency(supl);
			}
			// parent_id in TPARENTS is rewritten from catalog name and element ids, so TPARENTS
			// must come after both.
			if ("SETTINGS.TPARENTS".equalsIgnoreCase(tbl.toString())) {
				tbl.addDependency(tables.get("SETTINGS.TCATALOG_NAMES"));
				tbl.addDependency(tables.get("SETTINGS.TELEMENTS"));
			}
		}

		// Customers and suppliers are imported without taddress_id and before addresses. The extra
		// TCUSTOMERS_ADR and TSUPPLIERS_ADR entries, holding only id and taddress_id, run after
		// addresses to fill that link. They share the table name, so they compare by id.
		if (cust != null && supl != null) {
			addr = tables.get("CONTRACTORS.TADDRESSES");

			cust.removeDependency(addr);
			supl.removeDependency(addr);

			// The same id and taddress_id column objects from customers serve both extra passes.
			// Suppliers lose their column by name only.
			id = cust.getColumn(ID.toUpperCase());
			aid = cust.getColumn("TADDRESS_ID");

			cust.removeColumn(aid.getName());
			supl.removeColumn(aid.getName());

			addr.addDependency(cust);
			addr.addDependency(supl);

			// добавляем второй проход для контрагентов - только адреса
			ImportTable custAdr = new ImportTable("CONTRACTORS", "TCUSTOMERS");
			custAdr.setPrimaryKey(cust.getPrimaryKey());
			custAdr.addDependency(addr);
			custAdr.addColumn(id);
			custAdr.addColumn(aid);
			tables.put("CONTRACTORS.TCUSTOMERS_ADR", custAdr);

			ImportTable suplAdr = new ImportTable("CONTRACTORS", "TSUPPLIERS");
			suplAdr.setPrimaryKey(supl.getPrimaryKey());
			suplAdr.addDependency(addr);
			suplAdr.addColumn(id);
			suplAdr.addColumn(aid);
			tables.put("CONTRACTORS.TSUPPLIERS_ADR", suplAdr);
		}
	}
	
	@Override
	public void doImport(Connection h2Connection, Connection pgConnection, Long factoryId, Long userId,
						 boolean isOwnFactory, boolean isLoadPrices, boolean isLoadConsistRemains,
						 boolean isLoadContractors, boolean isLoad1C, ProgressCallback callback) throws Exception {
		this.isLoadPrices = isLoadPrices;
		this.isLoadConsistRemains = isLoadConsistRemains;
		this.isLoadContractors = isLoadContractors;
		this.isLoad1C = isLoad1C;

		Map<String, ImportTable> tables = new HashMap<>();
		DatabaseMetaData metaData = h2Connection.getMetaData();

		// The counter reset is committed at once, so it stays even if a later table fails and is
		// rolled back.
		try (CallableStatement stmt = pgConnection.prepareCall("{ call import57.clear_counter(?) }")) {
			stmt.setLong(1, factoryId);
			stmt.execute();
			//сохраняем счетчики
			pgConnection.commit();
		} catch (Exception e) {
			pgConnection.rollback();
			throw e;
		}

		// Every H2 base table becomes an ImportTable except PUBLIC.VERSION.
		try (ResultSet rs = metaData.getTables(null, null, null, new String[]{"TABLE"});) {
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME");
				String schem = rs.getString("TABLE_SCHEM");

				if ("PUBLIC".equalsIgnoreCase(schem) && "VERSION".equalsIgnoreCase(name)) {
					continue;
				}

				ImportTable tbl = new ImportTable(schem, name);							
				try (ResultSet pkRs = metaData.getPrimaryKeys(null, schem, name);) {
					while (pkRs.next()) {
						tbl.addPrimaryKey(pkRs.getString("COLUMN_NAME"));
					}
				}
				try (ResultSet colRs = metaData.getColumns(null, schem, name, null);) {
					while (colRs.next()) {
						tbl.addColumn(
								colRs.getString("COLUMN_NAME"),
								colRs.getString("REMARKS"),
								"YES".equalsIgnoreCase(colRs.getString("IS_NULLABLE"))
						);
					}
				}

				// filterTable may return null to drop the table, or remove columns from it. For
				// TELEMENTS it also updates and commits H2 during this scan.
				tbl = filterTable(h2Connection, pgConnection, tbl);

				if (tbl != null) {
					tables.put(tbl.toString(), tbl);
				}
			}
		}

		createDependencies(tables, metaData, isLoadPrices, isLoadContractors);

		// Sorts the tables into levels: each round takes every unused table whose dependencies,
		// other than itself, are all used. For example, with A, then B depending on A, then C
		// depending on B, the levels are [A], [B], [C].
		Set<ImportTable> used = new HashSet<>();
		List<List<ImportTable>> sorted = new ArrayList<>();

		while (true) {
			final List<ImportTable> newLevel = tables.values().stream()
					.filter(tbl -> !used.contains(tbl)
							&& used.containsAll(tbl.getDependencies().stream()
							.filter(d -> d != tbl)
							.collect(Collectors.toSet())))
					.collect(Collectors.toList());

			if (newLevel.isEmpty()) {
				break;
			} else {
				used.addAll(newLevel);
				sorted.add(newLevel);
			}
		}

		// Tables never placed are in a cycle or depend on one, so the import stops before any data
		// is written.
		Set<ImportTable> remaining = new HashSet<>(tables.values());
		remaining.removeAll(used);
		if (!remaining.isEmpty()) {
			throw new Exception("Обнаружена циклическая зависимость в таблицах: " + remaining);
		}

		for (int i = 0; i < sorted.size(); i++) {
			final List<ImportTable> tbls = sorted.get(i);

			final ImportTable colors = tbls.stream()
					.filter(tbl -> "STOCK.TCOLORS".equalsIgnoreCase(tbl.toString()))
					.findFirst()
					.orElse(null);

			// Colors refer to colors. The first pass imports them without the outside and inside
			// links, and colors2 runs as its own level right after, carrying only id and the two
			// links. colors2 has the same name, so it compares by id and skips the self-reference
			// fix-up.
			if (colors != null) {
				// для импорта цветов в два прохода создадим копию таблицы
				final ImportTable colors2 = new ImportTable(colors.getScheme(), colors.getTable());
				colors2.setPrimaryKey(colors.getPrimaryKey());
				colors2.addColumn(colors.getColumn(ID.toUpperCase()));
				colors2.addColumn(colors.getColumn("OUTSIDE_TCOLOR_ID"));
				colors2.addColumn(colors.getColumn("INSIDE_TCOLOR_ID"));
				colors2.addDependency(colors);

				// уберем в первом проходе outside_tcolor_id и inside_tcolor_id
				colors.removeColumn("OUTSIDE_TCOLOR_ID");
				colors.removeColumn("INSIDE_TCOLOR_ID");
				colors.removeDependency(colors);

				// вставим вторую таблицу после первого прохода
				sorted.add(i + 1, Arrays.asList(colors2));
				break;
			}
		}

		// учет процесса
		long processed = 0;
		// Each table runs in its own transaction: a stats row, the import, three count rows and
		// the tcounts update, then a commit. A failure rolls back only the current table and
		// rethrows; earlier tables stay committed.
		for (final List<ImportTable> tbls: sorted) {
			for (final ImportTable table : tbls) {
				try {
					if (callback != null) {
						callback.setProgress("импорт " + table.getTable().toLowerCase() + ' ', 0, -1);
					}

					try (PreparedStatement stmt =
								 pgConnection.prepareStatement("insert into dbstat.timport_stats " +
										 "(fid, tmst, msg, cnt) values (?, ?, ?, ?)")) {
						stmt.setLong(1, factoryId);
						stmt.setTimestamp(2, new Timestamp(new Date().getTime()));
						stmt.setString(3, "импорт [6.1] " + (table.getScheme() + '.' + table.getTable()).toLowerCase());
						stmt.setInt(4, 0);
						stmt.execute();
					}

					int[] tableCnts = importTable(pgConnection, h2Connection, table, factoryId, userId, isOwnFactory,
							isLoadPrices, isLoadContractors, callback);

					try (PreparedStatement stmt =
								 pgConnection.prepareStatement("insert into dbstat.timport_stats " +
										 "(fid, tmst, msg, cnt) values (?, ?, ?, ?)")) {
						stmt.setLong(1, factoryId);
						stmt.setTimestamp(2, new Timestamp(new Date().getTime()));
						stmt.setString(3, "удаление " + (table.getScheme() + '.' + table.getTable()).toLowerCase());
						stmt.setInt(4, tableCnts[2]);
						stmt.execute();
						stmt.setString(3, "обновление " + (table.getScheme() + '.' + table.getTable()).toLowerCase());
						stmt.setInt(4, tableCnts[1]);
						stmt.execute();
						stmt.setString(3, "добавление " + (table.getScheme() + '.' + table.getTable()).toLowerCase());
						stmt.setInt(4, tableCnts[0]);
						stmt.execute();
					}

					try (PreparedStatement stmt =
								 pgConnection.prepareStatement("update import57.tcounts " +
										 "set adds = adds + ?, upds = upds + ?, dels = dels + ? " +
										 "where tfactory_id = ?")) {

						stmt.setInt(1, tableCnts[0]);
						stmt.setInt(2, tableCnts[1]);
						stmt.setInt(3, tableCnts[2]);
						stmt.setLong(4, factoryId);
						stmt.execute();
					}

					// The PostgreSQL commit also drops tmp_import, so the next table can create it
					// again.
					pgConnection.commit();
					h2Connection.commit();

					processed++;
					if (callback != null) {
						// The total is used.size() + 1; the extra one counts the colors second
						// pass, which is not in used.
						callback.setProgress("(A: " + tableCnts[0] + ", U: " + tableCnts[1] + ", D: " + tableCnts[2] + ")",
								processed, used.size() + 1);
					}
				} catch (Exception e) {
					pgConnection.rollback();
					h2Connection.rollback();
					
					throw e;
				}
			}
		}
	}

	protected ImportTable filterTable(final Connection h2Connection, final Connection pgConnection,
									  final ImportTable tbl) throws Exception {
		// Drops tables or columns according to the load flags. A null input is returned as it is.
		if (tbl == null) return tbl;

		if ("STOCK.TCONSIST_REMAINS".equalsIgnoreCase(tbl.toString()) && !isLoadConsistRemains) return null;
		
		if (!isLoadPrices) {
			if ("CONTRACTORS.TSUPPLIER_PRICES".equalsIgnoreCase(tbl.toString())
				|| "SETTINGS.TPRICES".equalsIgnoreCase(tbl.toString())
				|| "CATALOG.TPAYMENTS".equalsIgnoreCase(tbl.toString())
				|| "CATALOG.TSERVICES".equalsIgnoreCase(tbl.toString())) {
	            
	            return null;
	
	        } else if ("CONTRACTORS.TCUSTOMERS".equalsIgnoreCase(tbl.toString())
	        		|| "CONTRACTORS.TSUPPLIERS".equalsIgnoreCase(tbl.toString())) {
	            
	            // Without prices, the discount link of customers and suppliers is removed from the
	            // import.
	            tbl.removeColumn("TDISCOUNT_ID");
	            
	        } else if ("STOCK.TMATERIALS".equalsIgnoreCase(tbl.toString())) {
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
	            
	        } else if ("STOCK.TPROPERTIES".equalsIgnoreCase(tbl.toString())) {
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
					|| "CONTRACTORS.TSUPPLIERS".equalsIgnoreCase(tbl.toString())){

				return null;

			} else if ("ACCESSORIES.TALWAYS".equalsIgnoreCase(tbl.toString())
					|| "ACCESSORIES.TCALCULATED".equalsIgnoreCase(tbl.toString())
					|| "ACCESSORIES.TCELLS_ALWAYS".equalsIgnoreCase(tbl.toString())
					|| "ACCESSORIES.TCELLS_CALCULATED".equalsIgnoreCase(tbl.toString())
					|| "ACCESSORIES.TGROUPS".equalsIgnoreCase(tbl.toString())
					|| "ACCESSORIES.TRANGES_CALCULATED".equalsIgnoreCase(tbl.toString())) {

				tbl.removeColumn("TRECIPIENT_ID");

			} else if ("STOCK.TPROPERTIES".equalsIgnoreCase(tbl.toString())) {

				tbl.removeColumn("BLANK_TSUPPLIER_ID");
				tbl.removeColumn("INCOMING_TRECIPIENT_ID");
				tbl.removeColumn("OUTGO_TRECIPIENT_ID");
				tbl.removeColumn("OUTGO_TRECYCLER_ID");
				tbl.removeColumn("OUTGO_TSUPPLIER_ID");
				tbl.removeColumn("WRITE_OFF_TRECIPIENT_ID");
				tbl.removeColumn("WRITE_OFF_TSUPPLIER_ID");
			}
		}

		if (!isLoad1C && "STOCK.TPROPERTIES".equalsIgnoreCase(tbl.toString())) {
			tbl.removeColumn("CODE_1C");
		}

		// Before TELEMENTS is imported, H2 telement_type_id is set from the PostgreSQL element
		// types by matching element_type_npp to npp. That change is committed in H2, and
		// element_type_npp is then left out of the import.
		if ("SETTINGS.TELEMENTS".equalsIgnoreCase(tbl.toString())) {
			try (PreparedStatement updStmt = h2Connection.prepareStatement(
					"update SETTINGS.TELEMENTS set telement_type_id = ? where element_type_npp = ?")) {

				try (Statement selStmt = pgConnection.createStatement();
					 ResultSet rs = selStmt.executeQuery("select id, npp from catalog.telement_types")) {

					while (rs.next()) {
						updStmt.setLong(1, rs.getLong("id"));
						updStmt.setLong(2, rs.getLong("npp"));
						updStmt.addBatch();
					}

					updStmt.executeBatch();
					h2Connection.commit();
				}
			} catch (Exception e) {
				h2Connection.rollback();
				throw e;
			}

			tbl.removeColumn("ELEMENT_TYPE_NPP");
		}

		return tbl;
	}

	/**
	 * Hook for naming a column on the tmp_import side (src.) in the generated SQL; this class
	 * returns the name unchanged.
	 */
	protected String getSrcFieldMapper(ImportTable table, String field) {
		return field;
	}

	/**
	 * Hook for naming a column on the destination side (dest.) and in the insert column list; this
	 * class returns the name unchanged.
	 */
	protected String getDestFieldMapper(ImportTable table, String field) {
		return field;
	}
}
