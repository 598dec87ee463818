package gedi.app;

/**
 * Stand-in for the GEDI genome browser (not served here): only the members this project calls.
 */
public class Gedi {
	static boolean started = false;

	/** GEDI's start-up; the stand-in needs no set-up and only records the call */
	public static void startup(boolean withGUI) {
		started = true;
	}
}
