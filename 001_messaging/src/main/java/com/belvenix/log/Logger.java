/*
 * Wraps the java.util.logging logger of the given name, mapping debug to FINE, warn to WARNING and
 * error to SEVERE.
 */
package com.belvenix.log;

import java.util.logging.Level;

/**
 * Named logger handing on to java.util.logging.
 */
public class Logger {

    private final java.util.logging.Logger log;

    public Logger(String name) {
        log = java.util.logging.Logger.getLogger(name);
    }

    public void debug(String message) {
        log.fine(message);
    }

    public void debug(String message, Object data) {
        // The level is checked first, so message and data are joined only when FINE output is on.
        if (log.isLoggable(Level.FINE)) log.fine(message + ": " + data);
    }

    public void info(String message) {
        log.info(message);
    }

    public void warn(String message) {
        log.warning(message);
    }

    public void warn(String message, Throwable t) {
        log.log(Level.WARNING, message, t);
    }

    public void error(String message, Throwable t) {
        log.log(Level.SEVERE, message, t);
    }
}
