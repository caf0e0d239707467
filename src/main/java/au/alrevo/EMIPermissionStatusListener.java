package au.alrevo;

public interface EMIPermissionStatusListener {
	/**
	 * freshGrant is true when the permission was already held at check time, false when granted
	 * through the dialog.
	 */
	void _OnPermissionGranted(String permission, boolean freshGrant);
	void _OnPermissionRejected(String permission);
}
