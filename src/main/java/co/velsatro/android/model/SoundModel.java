/*
 * Base of ItemModel and CommentModel; its four fields are serialized along with theirs. The fixed
 * serialVersionUID lets stored or passed forms read back across compatible changes.
 */
package co.velsatro.android.model;

import java.io.Serializable;

/**
 * The playable part shared by items and comments. It travels in Intent extras between the
 * list screens and MediaService, so it stays Serializable.
 */
public class SoundModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String soundPath;
	private long soundTime;
	/**
	 * Renaming this field or currentPosition changes the serialized form that stored and passed
	 * objects use.
	 */
	private int palyStatus;
	private int currentPosition;

	public String getSoundPath() {
		return soundPath;
	}

	public void setSoundPath(String soundPath) {
		this.soundPath = soundPath;
	}

	public long getSoundTime() {
		return soundTime;
	}

	public void setSoundTime(long soundTime) {
		this.soundTime = soundTime;
	}

	public int getPalyStatus() {
		return palyStatus;
	}

	public void setPalyStatus(int palyStatus) {
		this.palyStatus = palyStatus;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	@Override
	public String toString() {
		// Subclasses append this string to their own.
		return "SoundModel[soundPath=" + soundPath + ", soundTime=" + soundTime
				+ ", palyStatus=" + palyStatus + ", currentPosition=" + currentPosition + "]";
	}
}
