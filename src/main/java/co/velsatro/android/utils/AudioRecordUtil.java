/*
 * Wraps MediaRecorder and MediaPlayer for voice clips. startRecording sets up and starts an AMR-NB
 * microphone recorder and hands it to the caller. stopRecording ends and frees that recorder, and
 * getDuration then opens the finished file to read its length. Every failure is logged and turned
 * into a null or 0 result instead of an exception.
 */
package co.velsatro.android.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;

/**
 * Records voice comments as AMR files and reads their length.
 */
public class AudioRecordUtil {

	/**
	 * Starts recording the microphone as AMR into path. Returns the running recorder, or null
	 * when recording could not start.
	 */
	public static MediaRecorder startRecording(String path) {
		MediaRecorder recorder = new MediaRecorder();
		try {
			// Source, format, encoder, output file, prepare, start is the order MediaRecorder
			// accepts; calls out of that order throw IllegalStateException, which the catch below
			// handles.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
			return recorder;
		} catch (Exception e) {
			LogUtil.e("AudioRecordUtil", "startRecording failed: " + e);
			// Frees the native recorder on failure, so a null return leaves the caller nothing to
			// release.
			recorder.release();
			return null;
		}
	}

	/**
	 * Stops and releases the recorder. A recording too short to hold any data makes stop throw,
	 * which is ignored; the file then has no usable duration.
	 */
	public static void stopRecording(MediaRecorder recorder) {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			LogUtil.e("AudioRecordUtil", "stopRecording failed: " + e);
		}
		// Runs even when stop threw, so the recorder is released on every non-null call.
		recorder.release();
	}

	/**
	 * Length of the recording in whole seconds; 0 when the file is missing or cannot be read.
	 */
	public static int getDuration(Context context, String path) {
		if (path == null || !new File(path).isFile()) {
			return 0;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
			// getDuration gives milliseconds and integer division truncates, so a 2999 ms clip
			// reports 2.
			return player.getDuration() / 1000;
		} catch (Exception e) {
			LogUtil.e("AudioRecordUtil", "getDuration failed: " + e);
			return 0;
		} finally {
			player.release();
		}
	}
}
