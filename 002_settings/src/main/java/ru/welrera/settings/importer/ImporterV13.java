/*
 * Tags version 1.3 dumps, imported with ImporterV16's inherited behaviour unchanged.
 */
package ru.welrera.settings.importer;

@ImporterVersion("1.3")
public class ImporterV13 extends ImporterV16 {
}
