/*
 * Archive layouts that DBImporter can recognise; toString gives the caption, such as 5.7.
 */
package ru.welrera.settings;

public enum AbyssVersion {
    V5_7("5.7"), V6_1("6.1");

    String caption;

    AbyssVersion(String caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return caption;
    }
}
