/*
 * Builds one shared Properties object on first use, filled from server.properties on the
 * classpath, and reads strings and ints from it. Callers can change it at run time with
 * setProperty, as the tests do.
 */
package com.belvenix.base;

import java.io.InputStream;
import java.util.Properties;

/**
 * The module's settings, read once from server.properties on the classpath.
 */
public class Config extends Properties {

    private static Config global;

    public static synchronized Config getGlobal() {
        if (global == null) {
            global = new Config();
            try (InputStream in = Config.class.getClassLoader().getResourceAsStream("server.properties")) {
                // A missing resource leaves the settings empty instead of failing, so each lookup
                // falls back to its default.
                if (in != null) global.load(in);
            } catch (Exception e) {
                throw new RuntimeException("Unable to read server.properties", e);
            }
        }
        return global;
    }

    public String getString(String key) {
        return getProperty(key);
    }

    public String getString(String key, String defaultValue) {
        return getProperty(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        String value = getProperty(key);
        // The value is trimmed first, so " 8 " gives 8; text that is not a number throws
        // NumberFormatException rather than returning the default.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
