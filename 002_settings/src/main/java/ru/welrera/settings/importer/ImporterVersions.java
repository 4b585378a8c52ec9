/*
 * Container that holds a repeated ImporterVersion on one class; it needs runtime retention to be
 * visible as well.
 */
package ru.welrera.settings.importer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ImporterVersions {
    ImporterVersion[] value();
}
