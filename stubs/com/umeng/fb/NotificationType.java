// Stand-in for the Umeng feedback SDK's notification kinds (com.umeng.fb.NotificationType).
package com.umeng.fb;

/**
 * Has only NotificationBar, while the Umeng feedback SDK also offers AlertDialog, which announces
 * new replies in a dialog.
 */
public enum NotificationType {
	/** Show new feedback replies in the notification bar. */
	NotificationBar
}
