/*
 * Marks an importer class with a database version string; repeating it lists several versions, and
 * runtime retention lets DBImporter read it by reflection.
 */
package ru.welrera.settings.importer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(ImporterVersions.class)
public @interface ImporterVersion {
    String value();
}
