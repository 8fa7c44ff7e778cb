package app.services;

import importer.ImportPaths;

/**
 * Sets up the import staging directories at start, and resets them after a cleanUp.
 */
public abstract class ServiceRegistry {

	public static void initialize() {
		ImportPaths.initPrimaryOrFail();
	}

	/**
	 * For use after a cleanUp; it resets the paths rather than repeating initialize.
	 */
	public static void reinitialize() {
		ImportPaths.resetPaths();
	}
}
