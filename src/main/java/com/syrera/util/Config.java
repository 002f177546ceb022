package com.syrera.util;

import java.util.Set;

/**
 * Settings from the JVM's system properties (-Dname=value); they override what the servlets take from their init-params.
 */
public class Config {

    public static String getString(String name, String defaultValue) {
        // Read on every call, so a property set while running, as the tests do, is seen by later
        // reads.
        return System.getProperty(name, defaultValue);
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        // Only "true", in any case, reads as true: "yes" or "1" give false.
        return Boolean.parseBoolean(getString(name, String.valueOf(defaultValue)));
    }

    public static Set<String> getParameterNames() {
        return System.getProperties().stringPropertyNames();
    }
}
