/*
 * Holds one column's name, type name, nullability and primary-key flag; only the primary-key flag
 * can change after construction, and toString returns the bare name.
 */
package ru.welrera.settings.importer;

public class TableColumn {
    private String name;
    private String type;
    private boolean isNullable;
    private boolean isPKey;

    public TableColumn(String name, String type, boolean isNullable, boolean isPKey) {
        this.name = name;
        this.type = type;
        this.isNullable = isNullable;
        this.isPKey = isPKey;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isNullable() {
        return isNullable;
    }

    public boolean isPKey() {
        return isPKey;
    }

    public void setPKey(boolean isPKey) {
        this.isPKey = isPKey;
    }

    @Override
    public String toString() {
        return name;
    }
}
