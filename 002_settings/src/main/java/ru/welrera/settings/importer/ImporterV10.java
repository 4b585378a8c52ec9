package ru.welrera.settings.importer;

import java.sql.Connection;

@ImporterVersion("1.0")
public class ImporterV10 extends ImporterV11 {
	@Override
	protected ImportTable filterTable(Connection h2Connection, Connection pgConnection, ImportTable table) throws Exception {
		// Table name is compared case-insensitively; every other table is handed on to the newer filters.
		if ("STOCK.TCONSIST_REMAINS".equalsIgnoreCase(table.toString()) && !isLoadConsistRemains) {
			return null;
		}
		return super.filterTable(h2Connection, pgConnection, table);
	}
}
