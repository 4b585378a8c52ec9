package ru.welrera.settings.importer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One table of an H2 dump. toString gives SCHEME.TABLE, which is the SQL name and the key every
 * filter compares. Column names are matched ignoring case.
 */
public class ImportTable {
    private String scheme;
    private String table;
    private List<TableColumn> columns = new ArrayList<>();
    private List<String> primaryKey = new ArrayList<>();
    private Set<ImportTable> dependencies = new HashSet<>();

    public ImportTable(String scheme, String table) {
        this.scheme = scheme;
        this.table = table;
    }

    public String getScheme() {
        return scheme;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public List<TableColumn> getColumns() {
        return columns;
    }

    /**
     * Returns null when the table has no such column.
     */
    public TableColumn getColumn(String name) {
        return columns.stream()
                .filter(col -> col.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    public void addColumn(TableColumn column) {
        columns.add(column);
    }

    /**
     * The column is marked as a key column when its name is already in the primary key.
     */
    public void addColumn(String name, String type, boolean isNullable) {
        addColumn(new TableColumn(name, type, isNullable, primaryKey.contains(name)));
    }

    public void removeColumn(String name) {
        columns.removeIf(col -> col.getName().equalsIgnoreCase(name));
    }

    public List<String> getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(List<String> primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void addPrimaryKey(String column) {
        primaryKey.add(column);
    }

    /**
     * True when the key is the single column ID.
     */
    public boolean isIDPrimaryKey() {
        return primaryKey.size() == 1 && ImporterCurrent.ID.equalsIgnoreCase(primaryKey.get(0));
    }

    public void addDependency(ImportTable table) {
        dependencies.add(table);
    }

    public void removeDependency(ImportTable table) {
        dependencies.remove(table);
    }

    public Set<ImportTable> getDependencies() {
        return dependencies;
    }

    @Override
    public String toString() {
        return scheme + "." + table;
    }
}
