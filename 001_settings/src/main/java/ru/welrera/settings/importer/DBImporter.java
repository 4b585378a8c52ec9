/*
 * Detects which database format a 7-Zip-readable archive holds, and imports an H2 database through
 * a version-specific Importer chosen at runtime. doImport reads the version row from H2 and builds
 * a "num.rev" string. It then scans this package for classes carrying ImporterVersion or
 * ImporterVersions, instantiates a matching one and hands it both connections. The H2 driver is
 * loaded before connecting and unloaded in finally, so it is unloaded even when the import fails.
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
	 * Paths are matched case-insensitively with an optional "server/" or "server\" prefix, so
	 * "Server\Stock.mdb" counts but "data/stock.mdb" does not; the H2 check accepts "abyss.mv.db"
	 * anywhere in the path.
	 */
	public static AbyssVersion getAbyssVersion(File archive) throws Exception {
		try(RandomAccessFileInStream inputFile = new RandomAccessFileInStream(new RandomAccessFile(archive, "r"));
			IInArchive arch = SevenZip.openInArchive(null, inputFile)) {
			boolean hasServBase = false, hasStock = false, hasTemplate = false, hasSettings = false, hasH2 = false;
			for(ISimpleInArchiveItem item: arch.getSimpleInterface().getArchiveItems()) {
				String path = item.getPath();
				if(path.matches("(?iu)^(server(/|\\\\))?servbase.mdb$")) {
					hasServBase = true;
				}
				if(path.matches("(?iu)^(server(/|\\\\))?stock.mdb$")) {
					hasStock = true;
				}
				if(path.matches("(?iu)^(server(/|\\\\))?template.mdb$")) {
					hasTemplate = true;
				}
				if(path.matches("(?iu)^(server(/|\\\\))?settings.mdb$")) {
					hasSettings = true;
				}
				if(path.contains("abyss.mv.db")) {
					hasH2 = true;
				}
			}
			// An H2 database file takes precedence; otherwise all four MDB files are required
			if(hasH2) {
				return AbyssVersion.V6_1;
			} else if(hasServBase && hasStock && hasTemplate && hasSettings) {
				return AbyssVersion.V5_7;
			}
		}
		// Reached when the archive has no H2 file and lacks at least one of the four MDB files.
		return null;
	}
	
	/**
	 * Only the first row of the version table is used; an empty table is reported as an
	 * ImportException.
	 */
	private static long [] getDBVersion(Connection h2Connection) throws Exception {
		try(Statement st = h2Connection.createStatement()) {
			st.execute("select * from version");
			try(ResultSet rs = st.getResultSet()) {
				if(!rs.next()) {
					throw new ImportException("Не удалось определить версию БД");
				}
				// num, rev and the id of the factory the database belongs to
				return new long [] { rs.getLong("num"), rs.getLong("rev"), rs.getLong("tfactory_id") };
			}
		}
	}
	
	/**
	 * Returns true if any repeated annotation's value equals the version ignoring case, and false
	 * for an unannotated class.
	 */
	private static boolean checkImporterVersion(Class<?> clazz, String version) {
		ImporterVersion [] vs = clazz.getAnnotationsByType(ImporterVersion.class);
		if(vs != null && vs.length != 0) {
			for(ImporterVersion v : vs) {
				if(v.value().equalsIgnoreCase(version)) {
					return true;
				}
			}
		}
		
		return false;
	}

	public static void doImport(Path h2DB, Connection pgConnection, Properties prop, Long factoryId, Long userId, boolean isLoadPrices, boolean isLoadConsistRemains, boolean isLoadContractors, ProgressCallback callback) throws Exception {
		org.h2.Driver.load();
		
		// h2DB is treated as a directory, with the database named "abyss" inside it.
		try(Connection h2 = DriverManager.getConnection("jdbc:h2:" + h2DB.toString() + "/abyss;TRACE_LEVEL_FILE=4",
							prop.getProperty("export.h2.login"), prop.getProperty("export.h2.password"))) {
			h2.setAutoCommit(false);
			
			Importer importer = null;
			
			long [] version = getDBVersion(h2);

			// For example, num 6 and rev 12 give "6.12".
			String ver = version[0] + "." + version[1];
			
			// Find an importer in this package declared for the database version
			Reflections refl = new Reflections(DBImporter.class.getPackage().getName());
			Set<Class<?>> importers = refl.getTypesAnnotatedWith(ImporterVersion.class);
			if(importers != null) {
				// Classes that repeat ImporterVersion carry the ImporterVersions container
				// instead, so they are merged in separately.
				Set<Class<?>> versionedImporters = refl.getTypesAnnotatedWith(ImporterVersions.class);
				if(versionedImporters != null) {
					importers.addAll(versionedImporters);
				}
				for(Class<?> clazz : importers) {
					if(Importer.class.isAssignableFrom(clazz)) {
						if(checkImporterVersion(clazz, ver)) {
							// If several classes match, the one reached last in the set's
							// iteration is used; a no-argument constructor is required.
							importer = (Importer)clazz.newInstance();
						}
					}
				}
			}
			
			if(importer == null) {
				throw new ImportException("Версия БД v" + ver + " - не поддерживается системой");
			} else {
				if(callback != null) {
					callback.setProgress("Версия БД: " + ver, 0L, -1L);
				}
				// sameFactory is true only when the caller's factoryId equals the tfactory_id
				// stored in H2; a null factoryId throws here.
				importer.doImport(h2, pgConnection, factoryId, userId, factoryId.equals(version[2]), isLoadPrices, isLoadConsistRemains, isLoadContractors, callback);
			}
		} finally {
			org.h2.Driver.unload();
		}
	}
}
