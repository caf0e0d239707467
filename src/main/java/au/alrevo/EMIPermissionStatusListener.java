package au.alrevo;

public interface EMIPermissionStatusListener {
	/**
	 * alreadyGranted is true when the permission was already held at check time, false when granted
	 * through the dialog.
	 */
	void _OnPermissionGranted(String permission, boolean alreadyGranted);
	void _OnPermissionRejected(String permission);
}
