/*
 * Holds the SDK's shared logging setup and license flag. Class initialization attaches a console
 * handler with a custom formatter, opens a log file when the ttLogFile system property is set, and
 * then extracts and registers the native libraries. The license flag starts false and only
 * initializeLicense can set it; checkLicense enforces it for receiver discovery. The debug
 * switches move the logger and its handlers between FINEST and INFO.
 */
package com.quatatec.receiver;

import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ResponseCardLibrary {

    private static LogFormatter formatter = new LogFormatter();
    
    /**
     * toString returns the dotted string, so printing V_2_0_1 gives "2.0.1" rather than the
     * constant name.
     */
    public enum VERSION {
        V_2_0_1("2.0.1"), V_2_0_0("2.0.0"), V_1_0_5("1.0.5"), V_1_0_4("1.0.4"), V_1_0_3(
            "1.0.3"), V_1_0_2("1.0.2"), V_1_0_1("1.0.1"), V_1_0("1.0"), UNKNOWN("Unknown");

        private final String version;

        private VERSION(String version) {
            this.version = version;
        }

        public String version() {
            return this.version;
        }

        public String toString() {
            return this.version;
        }
    }

    private ResponseCardLibrary() {
    }

    public static VERSION currentVersion = VERSION.V_2_0_1;

    private static Logger logger = Logger.getLogger("com.quatatec.receiver");

    private static ConsoleHandler consoleHandler = new ConsoleHandler();

    private static FileHandler fileHandler;

    private static boolean licensed;

    /**
     * Static initializer. This statement will be executed immediately when
     * library is loaded.
     */
    static {
        try {
            if (System.getProperty("ttLogFile") != null) {
                // Runs before the console handler is attached; if anything in this block throws,
                // the console handler is skipped and the error is logged.
                setLogFile(System.getProperty("ttLogFile"));
            }

            consoleHandler.setFormatter(formatter);
            consoleHandler.setLevel(Level.ALL);
            logger.addHandler(consoleHandler);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not create log file", e);
        }

        // Runs after the handlers are attached: NativeLibraryLoader logs to a child logger of
        // com.quatatec.receiver, so its messages pass through these handlers and this formatter.
        NativeLibraryLoader.loadNativeLibraries();

        licensed = false;
    }

    public static boolean initializeLicense(String licensee, String licenseKey) {
        // Each call replaces the flag, so a later failed call revokes an earlier success.
        licensed = LicenseManager.verifyLicense(licensee, licenseKey);

        return licensed;
    }

    static boolean isLicensed() {
        return licensed;
    }

    static void checkLicense() throws Exception {
        if (!isLicensed()) {
            logError("No license found. Please call ResponseCardLibrary.initializeLicense(name,licenseKey) prior to using the Response Card SDK.");
            // The same message is both logged and thrown, so it appears even when the caller
            // swallows the exception.
            throw new Exception("No license found. Please call ResponseCardLibrary.initializeLicense(name,licenseKey) prior to using the Response Card SDK.");
        }
    }

    public static void turnDebuggingOn() {
        if (fileHandler != null) {
            // Handlers start at ALL; setting them here also restores them after turnDebuggingOff
            // has lowered them to INFO.
            fileHandler.setLevel(Level.FINEST);
        }
        consoleHandler.setLevel(Level.FINEST);
        logger.setLevel(Level.FINEST);
    }

    public static void turnDebuggingOff() {
        if (fileHandler != null) {
            fileHandler.setLevel(Level.INFO);
        }
        consoleHandler.setLevel(Level.INFO);
        logger.setLevel(Level.INFO);
    }

    public static boolean isDebugging() {
        // Debugging counts as on whenever FINE records pass the logger's level, not only after
        // turnDebuggingOn.
        return logger.isLoggable(Level.FINE);
    }

    public static void logError(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }

    public static void logError(String message) {
        logger.log(Level.SEVERE, message);
    }

    public static void logWarning(String message) {
        logger.warning(message);
    }

    public static void logDebug(String message) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, message);
        }
    }

    public static void logInfo(String message) {
        logger.info(message);
    }

    public static void setLogFile(String filePath) {
        try {
            // A new path replaces and closes the current file handler, and null just removes it.
            // Errors such as an unwritable path are swallowed, leaving no file handler attached.
            if ((fileHandler != null) || (filePath == null)) {
               logger.removeHandler(fileHandler);
               fileHandler.close();
            }
            if (filePath == null) {
                return;
            }
            fileHandler = new FileHandler(filePath);
            fileHandler.setFormatter(formatter);
            fileHandler.setLevel(Level.ALL);
            logger.addHandler(fileHandler);
        } catch (Exception e) {
        }
    }

    /**
     * Custom formatter for the SDK. Adds the timestamp and thread name to each
     * logged message.
     */
    private static class LogFormatter extends Formatter {
        /**
         * The fields are level, thread name, 12-hour time without AM/PM, and message. A FINE
         * record from thread main at 15:04:05 prints "FINE[main|3:04:05] Found HID library. "
         * followed by a newline.
         */
        private static final MessageFormat pattern = new MessageFormat(
                "{0}[{1}|{2,date,h:mm:ss}] {3} \n");

        public String format(LogRecord record) {
            Object[] arguments = new Object[6];

            arguments[0] = record.getLevel();
            arguments[1] = Thread.currentThread().getName();
            arguments[2] = new Date(record.getMillis());
            if (record.getMessage() != null) {
                // The raw message is used, so {0}-style parameters are not substituted; a record
                // with no message falls back to its exception's message.
                arguments[3] = record.getMessage();
            } else if (record.getThrown() != null) {
                arguments[3] = record.getThrown().getMessage();
            } else {
                arguments[3] = "No further information available.";
            }

            return pattern.format(arguments);
        }
    }
}
