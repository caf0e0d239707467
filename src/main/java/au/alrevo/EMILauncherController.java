package au.alrevo;

/**
 * Also makes EMViewController set __isLauncher during onCreate.
 */
public interface EMILauncherController {
	/***
	 * Marks the launcher controller; {@link EMViewController} sets up the local request storage
	 * when such a controller is created
	 */
}
