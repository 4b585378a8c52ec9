/*
 * Tags version 1.13 dumps, imported entirely by ImporterV114's inherited behaviour.
 */
package ru.welrera.settings.importer;

@ImporterVersion("1.13")
public class ImporterV113 extends ImporterV114 {
}
