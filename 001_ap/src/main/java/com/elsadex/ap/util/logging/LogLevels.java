/*
 * Exposes Level's protected constructor so Logging can define its own named levels.
 */
package com.elsadex.ap.util.logging;

public class LogLevels extends java.util.logging.Level {

    public LogLevels(String title, int value) {
        super(title, value);
    }
}
