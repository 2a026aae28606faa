/*
 * Callback that receives a maximum value and a current progress value as integers.
 */
package co.velsatro.android.service;

public interface DownProgressDelegate {
	public void setMax(int max);

	public void setProgress(int progress);

}
