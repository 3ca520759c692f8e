/*
 * Holds the launcher icon identifier in a single mutable static field.
 */
package ru.brateria;

public final class LauncherIconResources {
    public static int ic_launcher = 2131492864;

    private LauncherIconResources() {
    }
}
