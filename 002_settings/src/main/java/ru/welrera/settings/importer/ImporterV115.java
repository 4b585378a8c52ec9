/*
 * Tags version 1.15 dumps, imported exactly as ImporterCurrent imports them.
 */
package ru.welrera.settings.importer;

@ImporterVersion("1.15")
public class ImporterV115 extends ImporterCurrent {
}
