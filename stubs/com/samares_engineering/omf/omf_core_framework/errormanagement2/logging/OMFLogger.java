/* OMF replacement: the framework's log; the host's console and GUI log are both standard output. */
package com.samares_engineering.omf.omf_core_framework.errormanagement2.logging;

public final class OMFLogger {
    private OMFLogger() {
    }

    public static void warn(String message) {
        System.out.println("WARN " + message);
    }

    public static void warn(Throwable error) {
        System.out.println("WARN " + error);
    }

    public static void warnToSystemConsole(String message) {
        System.out.println("WARN " + message);
    }

    public static void statusToSystemConsole(String message) {
        System.out.println(message);
    }

    public static void warnToUIConsole(String message) {
        System.out.println("WARN " + message);
    }

    public static void infoToUIConsole(String message) {
        System.out.println(message);
    }
}
