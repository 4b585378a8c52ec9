/*
 * Implementations are chosen by DBImporter through their ImporterVersion annotations and need a
 * no-argument constructor so that it can create them.
 */
package ru.welrera.settings.importer;

import java.sql.Connection;

import ru.welrera.settings.ProgressCallback;

public interface Importer {
    void doImport(Connection h2Connection, Connection pgConnection, Long factoryId, Long userId, boolean isOwnFactory, boolean isLoadPrices, boolean isLoadConsistRemains, boolean isLoadContractors, boolean isLoad1C, ProgressCallback callback) throws Exception;
}
