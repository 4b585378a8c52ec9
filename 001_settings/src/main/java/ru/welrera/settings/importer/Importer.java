/*
 * Contract for version-specific importers that DBImporter instantiates reflectively and calls once
 * with both connections and options.
 */
package ru.welrera.settings.importer;

import java.sql.Connection;

import ru.welrera.settings.ProgressCallback;

public interface Importer {
	void doImport(Connection abyssh2, Connection abyssPG, Long factoryId, Long userId, boolean sameFactory, boolean isLoadPrices, boolean isLoadConsistRemains, boolean isLoadContractors, ProgressCallback callback) throws Exception;
}
