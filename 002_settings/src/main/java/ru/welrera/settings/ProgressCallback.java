/*
 * Receives a progress message together with a current value and a maximum value.
 */
package ru.welrera.settings;

@FunctionalInterface
public interface ProgressCallback {
    void setProgress(String message, long val, long max);
}
