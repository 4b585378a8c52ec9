package ru.welrera.settings.importer;

/**
 * Thrown by DBImporter when a dump cannot be imported; the message is shown to the user.
 */
public class ImportException extends Exception {
    private static final long serialVersionUID = 1L;

    public ImportException(String message) {
        super(message);
    }
}
