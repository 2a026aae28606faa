/*
 * Keeps downloaded audio as local files named by the MD5 hash of their URL, so a URL already on
 * disk is not fetched again. getInstance builds one shared object whose constructor creates the
 * cache directory and stores it in static audioPath; when that fails, loads fall back to the app's
 * cache directory. loadAsync hashes the URL and hands loadSync to a shared pool of 8 threads,
 * which downloads to a temporary file, renames it and reports the final path to the callback.
 * clearCache deletes the whole audio directory.
 */
package co.velsatro.android.utils;

import android.content.Context;
import android.util.Log;

import co.velsatro.android.service.FileTransferService;
import co.velsatro.android.service.impl.FileTransferServiceImpl;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioCache {

	/**
	 * Appended to the base location from IOUtil; createFileDir and clearCache both use it, so they
	 * name the same directory.
	 */
	public final static String LOCAL_POSITION_DIR = IOUtil.FS + "velsatro" + IOUtil.FS + "audioCache" + IOUtil.FS;

	private static AudioCache audioCache;

	private Context context;

	public static ExecutorService originalThreadPool = Executors.newFixedThreadPool(8);

	/**
	 * Static and set only by the constructor, so getPath gives a usable path only after
	 * getInstance has run; null means the directory could not be made.
	 */
	private static String audioPath = null;

	private AudioCache(Context context) {
		this.context = context;
		audioPath = createFileDir();
	}

	/**
	 * The first caller's context is kept; contexts passed later are ignored.
	 */
	public static synchronized AudioCache getInstance(Context context) {
		if (audioCache == null) {
			audioCache = new AudioCache(context);
		}
		return audioCache;
	}

	public static String getPath(String url) {
		return audioPath + getHash(url);
	}

	/**
	 * The digest bytes are read as a signed BigInteger, so the hex text can begin with '-' and has
	 * no leading zeros; it is still the same for the same URL, which is all the cache lookup
	 * needs.
	 */
	public static String getHash(String url) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(url.getBytes());
			url = new BigInteger(digest.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			// MD5 unavailable: fall back to the raw url
		}
		return url;
	}

	private boolean loadSync(String url, String fileName, String tempFileName) {

		String path;
		if (audioPath == null) {
			path = context.getCacheDir().getAbsolutePath() + IOUtil.FS;
		} else {
			path = audioPath;
		}

		File file = null;

		try {
			file = new File(path + fileName);

			if (file.exists()) {
				return true;
			}

			if (!file.exists()) {
				// The download goes to a temporary name and is then renamed, so the hashed name
				// only appears once downloadFile has returned. The name carries the pool thread's
				// id, so loads running at once never share it. A temp file left from an earlier
				// attempt is deleted first.
				File tempFile = new File(path + tempFileName + "." + Thread.currentThread().getId());
				if (tempFile.exists()) {
					tempFile.delete();
				}
				FileTransferService fts = new FileTransferServiceImpl(context);
				fts.downloadFile(url, tempFile);
				tempFile.renameTo(file);
				return true;
			}

		} catch (Exception ex) {
			file.delete();
			Log.e(getClass().getName(), ex.getMessage(), ex);
		}

		return false;
	}

	/**
	 * Requests are not merged: each call queues its own job, and a job returns at once if an
	 * earlier one already left the file in place.
	 */
	public void loadAsync(final String url, final AudioDownCallback callback) {
		if (url == null || url.equals("")) {
			return;
		}

		final String hash = getHash(url);
		final String tempFileName = StringUtils.getPathName(url);
		LogUtil.i("AudioCache", "tempFileName = " + tempFileName);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				boolean isLoaded = loadSync(url, hash, tempFileName);

				if (isLoaded) {
					// 加载完成，执行回调
					LogUtil.i("AudioCache", url + " loaded 1");
					// Rebuilds the same path loadSync used, so the callback gets the renamed file;
					// it runs on the pool thread.
					callback.onAudioLoaded(url, (audioPath == null
							? context.getCacheDir().getAbsolutePath() + IOUtil.FS : audioPath) + hash);
				}
			}
		}, "BitmapImageCache loader: " + url);

		originalThreadPool.execute(thread);
	}

	private String createFileDir() {
		String path = IOUtil.getBaseLocalLocation(context);
		String res = path + LOCAL_POSITION_DIR;
		if (!IOUtil.isDirExist(res)) {
			boolean isMakeDir = IOUtil.makeDirs(res);
			if (!isMakeDir) {
				res = null;
			}
		}
		return res;
	}
	
	public interface AudioDownCallback {
		public void onAudioLoaded(String url, String filePath);
	}
	
	public String getAudioPath(){
		return audioPath;
	}
	
	/**
	 * Removes files only and always returns true; audioPath is left unchanged.
	 */
	public static boolean clearCache(final Context context){
		final String appPath = IOUtil.getBaseLocalLocation(context);
		String res = appPath + LOCAL_POSITION_DIR; 
		
		if(IOUtil.isDirExist(res)){
			File audioCacheDir = new File( res );
			IOUtil.deleteFolder(audioCacheDir);
		}
		return true;
	}
}
