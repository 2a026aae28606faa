/*
 * Callback contract for anything that can reload the data of its current page.
 */
package co.velsatro.android.activity.delegate;

public interface RefreshPageDelegate {
	
	public void refreshPage();
	
}
