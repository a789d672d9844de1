/*
 * Static entry point of the response card SDK. Class initialization sends a named logger to a log
 * file and to the console, using one single-line formatter for both. It then loads the native
 * libraries and marks the library as unlicensed. initializeLicense sets the licensed flag from
 * LicenseManager, and checkLicense lets other classes in the package refuse to work until that
 * flag is true. The debug toggles and log helpers all act on that one shared logger.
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
	/**
	 * Each constant carries a display string that both version() and toString() return, so
	 * printing V_2_0_1 gives "2.0.1" rather than the constant name.
	 */
	public enum VERSION {
		V_2_0_1("2.0.1"), V_2_0_0("2.0.0"), V_1_0_5("1.0.5"), V_1_0_4("1.0.4"), V_1_0_3(
				"1.0.3"), V_1_0_2("1.0.2"), V_1_0_1("1.0.1"), V_1_0("1.0"), UNKNOWN(
				"Unknown");

		private final String version;

		VERSION(String version) {
			this.version = version;
		}

		public String version() {
			return this.version;
		}

		public String toString() {
			return version;
		}
	}

	private ResponseCardLibrary() {
	}

	//setting the current version
	public static VERSION currentVersion = VERSION.V_2_0_1;
	private static Logger logger = Logger.getLogger("com.quatatec.receiver");
	private static ConsoleHandler consoleHandler = new ConsoleHandler();
	private static FileHandler fileHandler;
	private static Formatter formatter = new LogFormatter();
	private static boolean licensed;
	static {
		// If creating the file handler throws, the rest of this try is skipped, so the console
		// handler is not attached either. Native loading and the licensed reset below still run.
		try {
			// The relative name resolves against the working directory. With append off, each run
			// overwrites the previous log.
			fileHandler = new FileHandler("response_card_sdk.log");
			fileHandler.setFormatter(formatter);
			fileHandler.setLevel(Level.ALL);

			consoleHandler.setFormatter(formatter);
			consoleHandler.setLevel(Level.ALL);

			logger.addHandler(fileHandler);
			logger.addHandler(consoleHandler);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not create log file", e);
		}
		// Because licensed starts false here, every process must call initializeLicense before the
		// package's license checks will pass.
		NativeLibraryLoader.loadNativeLibraries();
		licensed = false;
	}

	/**
	 * This method initializes the necessary libraries with License information.
	 * This method must be executed prior to using any other functions in the
	 * SDK.
	 * 
	 * @param licenseName
	 *            Licensed name
	 * @param licenseKey
	 *            License key
	 * @return true if the licensing was initialized successfully, false if not.
	 */
	public static boolean initializeLicense(String licenseName,
			String licenseKey) {
		// Each call replaces the flag with the new result, so a later failed call revokes an
		// earlier success.
		licensed = LicenseManager.verifyLicense(licenseName, licenseKey);
		return licensed;
	}

	static boolean isLicensed() {
		return licensed;
	}

	/**
	 * Logs the problem at SEVERE first, then throws a plain Exception carrying the same message.
	 */
	static void checkLicense() throws Exception {
		if (!isLicensed()) {
			String message = "No license found. Please call ResponseCardLibrary.initializeLicense(name,licenseKey) prior to using the Response Card SDK.";
			logError(message);
			throw new Exception(message);
		}
	}

	/**
	 * The handlers filter records on their own levels as well as the logger's, so all three must
	 * be raised. After turnDebuggingOff has dropped the handlers to INFO, only this call lets FINE
	 * records through again.
	 */
	public static void turnDebuggingOn() {
		fileHandler.setLevel(Level.FINEST);
		consoleHandler.setLevel(Level.FINEST);
		logger.setLevel(Level.FINEST);

	}

	public static void turnDebuggingOff() {
		fileHandler.setLevel(Level.INFO);
		consoleHandler.setLevel(Level.INFO);
		logger.setLevel(Level.INFO);
	}

	/**
	 * Until a toggle is called, the logger's level is unset and inherited from its parents. With
	 * the default root level of INFO, this returns false.
	 */
	public static boolean isDebugging() {
		return logger.isLoggable(Level.FINE);
	}

	public static void logError(String message, Throwable thrown) {
		logger.log(Level.SEVERE, message, thrown);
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

	private static class LogFormatter extends Formatter {
		/**
		 * Produces, for example, "SEVERE[main|3:04:05] Could not create log file". The time uses a
		 * 12-hour clock with no AM/PM marker.
		 */
		private static final MessageFormat messageFormat = new MessageFormat(
				"{0}[{1}|{2,date,h:mm:ss}] {3} \n");

		@Override
		public String format(LogRecord record) {
			Object[] messageParams = new Object[6];
			messageParams[0] = record.getLevel();
			messageParams[1] = Thread.currentThread().getName();
			messageParams[2] = new Date(record.getMillis());
			// The raw message wins over the exception's message, so logError("x", e) prints "x".
			// No stack trace is ever written, and message parameters are not substituted.
			if (record.getMessage() != null) {
				messageParams[3] = record.getMessage();
			} else if (record.getThrown() != null) {
				messageParams[3] = record.getThrown().getMessage();
			} else {
				messageParams[3] = "No further information available.";
			}

			return messageFormat.format(messageParams);
		}

	}

}
