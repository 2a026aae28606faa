/*
 * Loads images from URLs into Bitmaps with two cache levels: an in-memory map keyed by the URL's
 * MD5 hash and files of that name on disk. getInstance keeps one object per tag, each with its own
 * memory cache and pending-callback map, while all share a static pool of 8 threads and one
 * directory, the same one ImageCache uses. loadAsync records the callback under _lock and only the
 * first request for a hash queues a job; that job runs loadSync (memory, disk, then download),
 * takes the callback list and calls each entry. recycleBitmaps frees bitmaps and drops pending
 * callbacks.
 */
package co.velsatro.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import co.velsatro.android.service.FileTransferService;
import co.velsatro.android.service.impl.FileTransferServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapImageCache {

	/**
	 * 超时时间一天
	 */
	@SuppressWarnings("unused")
	private static final long CACHE_TIMEOUT = 1000 * 60 * 60 * 24;

	public final static String LOCAL_POSITION_DIR = IOUtil.FS + "velsatro" + IOUtil.FS + "imageCache" + IOUtil.FS;

	private static Map<String, BitmapImageCache> _instanceMap = new HashMap<String, BitmapImageCache>();

	/**
	 * Guards both _cache and _callbacks; every read or write of either inside this class happens
	 * while holding it.
	 */
	public final Object _lock = new Object();

	private Context context;

	public static ExecutorService originalThreadPool = Executors.newFixedThreadPool(8);

	private String imagePath = null;

	public HashMap<String, Bitmap> _cache = new HashMap<String, Bitmap>();
	/**
	 * 网络图片与回调需要回调的对象
	 */
	private HashMap<String, List<BitmapImageCallback>> _callbacks = new HashMap<String, List<BitmapImageCallback>>();

	/**
	 * 返回实例
	 * 
	 * @param context
	 * @param tag
	 * @return
	 */
	public static synchronized BitmapImageCache getInstance(Context context, String tag) {
		if (_instanceMap == null) {
			_instanceMap = new HashMap<String, BitmapImageCache>();
		}
		if (_instanceMap.get(tag) == null) {
			_instanceMap.put(tag, new BitmapImageCache(context));
		}
		return _instanceMap.get(tag);
	}

	/**
	 * Instances already handed out keep working; the next getInstance for a tag builds a new one
	 * with an empty memory cache.
	 */
	public static void clearInstanceMap() {
		if (_instanceMap == null) {
			_instanceMap = new HashMap<String, BitmapImageCache>();
		} else {
			_instanceMap.clear();
		}
	}

	private BitmapImageCache(Context context) {
		this.context = context;
		imagePath = createFileDir();
	}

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

	/**
	 * 从HashMap中读取
	 * 
	 * @param url
	 * @param hash
	 * @return
	 */
	private Bitmap bitmapFromCache(String url, String hash) {
		synchronized (_lock) {
			Bitmap bitmap = null;
			if (_cache.containsKey(hash)) {
				bitmap = _cache.get(hash);
				// A recycled bitmap can no longer be drawn, so its entry is dropped and loadSync
				// falls through to the disk copy.
				if (bitmap != null && bitmap.isRecycled()) {
					_cache.remove(hash);
					bitmap = null;
				}
			}
			return bitmap;
		}
	}

	/**
	 * 加载同步
	 * 
	 * @param url
	 * @param hash
	 * @return
	 */
	private Bitmap loadSync(String url, String hash) {

		Bitmap bitmap = null;

		try {

			// 从缓存器读取
			bitmap = bitmapFromCache(url, hash);

			File f;
			if (imagePath == null) {
				f = new File(context.getCacheDir(), hash);
			} else {
				f = new File(imagePath + hash);
			}

			// Disk and network are tried only on a memory miss.
			if (bitmap == null) {

				if (f.exists()) {
					bitmap = getBitmap(f.getAbsolutePath());
					// A file that fails to decode is deleted so the check below downloads it
					// again.
					if (bitmap == null) {
						f.delete();
					}
				}

				if (!f.exists()) {
					FileTransferService fts = new FileTransferServiceImpl(context);
					fts.downloadFile(url, f);
				}

				// The bitmap == null test skips a second decode when the disk copy already
				// decoded.
				if (f.exists()) {
					if (bitmap == null) {
						bitmap = getBitmap(f.getAbsolutePath());
						if (bitmap == null) {
							f.delete();
						}
					}
				}

				synchronized (_lock) {
					// 当bitmap不为空并且没有被释放的话，存储在cache中。
					if (bitmap != null && !bitmap.isRecycled()) {
						_cache.put(hash, bitmap);
					}
				}
			}

		} catch (Exception ex) {
			// Any failure is logged and whatever bitmap was obtained so far, possibly null, is
			// returned.
			Log.e(getClass().getName(), ex.getMessage(), ex);
		}

		return bitmap;
	}

	public void loadAsync(final String url, BitmapImageCallback callback) {
		if (url == null || url.equals("")) {
			return;
		}

		final String hash = getHash(url);

		// A present key means a load for that hash is queued or running; its list may be empty
		// when earlier requests passed a null callback.
		synchronized (_lock) {
			List<BitmapImageCallback> callbacks = _callbacks.get(hash);
			if (callbacks != null) {
				if (callback != null) {
					callbacks.add(callback);
				}
				return;
			}

			List<BitmapImageCallback> newCallbacks = new ArrayList<BitmapImageCallback>();
			if (callback != null) {
				newCallbacks.add(callback);
			}
			_callbacks.put(hash, newCallbacks);
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = loadSync(url, hash);
				List<BitmapImageCallback> callbacks;
				synchronized (_lock) {
					// Removing the list under the lock ends the pending state, so a request
					// arriving after this starts a new load, which then hits the memory cache.
					callbacks = _callbacks.remove(hash);
				}

				// Null when recycleBitmaps dropped the entry during the load; then no callback
				// runs.
				if (callbacks != null) {
					for (BitmapImageCallback iter : callbacks) {
						// The bitmap is null when every step failed; callbacks run on the pool
						// thread.
						iter.onImageLoaded(bitmap, url);
					}
				}
			}
		}, "BitmapImageCache loader: " + url);
		// The pool only calls this Thread's run, so the loader name is not given to the thread
		// doing the work.
		originalThreadPool.execute(thread);
	}

	private String createFileDir() {
		String path = IOUtil.getBaseLocalLocation(context);
		String res = path + LOCAL_POSITION_DIR;
		if (!IOUtil.isDirExist(res)) {
			boolean isMakeDir = IOUtil.makeDirs(res);
			if (!isMakeDir) {
				// Null makes loadSync fall back to context.getCacheDir().
				res = null;
			}
		}
		return res;
	}

	/**
	 * Returns null when the file cannot be opened, its descriptor cannot be read, decoding fails
	 * or memory runs out; the stream is closed whenever it was opened.
	 */
	private Bitmap getBitmap(String file) {
		Bitmap bitmap = null;
		FileInputStream fs = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDither = false;
			opts.inPurgeable = true;

			try {
				fs = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (fs != null) {
				try {
					bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, opts);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fs != null) {
						try {
							fs.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (OutOfMemoryError err) {
			// not enough memory to decode: return null
		}
		return bitmap;
	}

	/**
	 * 把传进来的url所代表的bitmap给recycle掉
	 * 
	 * @param urlStrs
	 */
	public void recycleBitmaps(List<String> urlStrs) {
		if (urlStrs == null || urlStrs.isEmpty()) {
			return;
		}
		synchronized (_lock) {
			for (String imageUrl : urlStrs) {
				String hash = getHash(imageUrl);
				Bitmap bitmap = _cache.get(hash);
				if (bitmap != null) {
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
						LogUtil.i("BitmapImageCache", "recycleBitmap = " + imageUrl);
					}
					_cache.remove(hash);
				}
				// Pending callbacks for the URL are dropped too, so a load already running
				// finishes without calling anyone.
				_callbacks.remove(hash);
			}
		}
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * 清除缓存文件
	 * 
	 * @param context
	 * @return
	 */
	public static boolean clearCache(final Context context) {
		final String appPath = IOUtil.getBaseLocalLocation(context);
		String res = appPath + LOCAL_POSITION_DIR;

		if (IOUtil.isDirExist(res)) {
			File imageCacheDir = new File(res);
			IOUtil.deleteFolder(imageCacheDir);
		}
		return true;
	}

	public interface BitmapImageCallback {
		public void onImageLoaded(Bitmap bitmap, String url);
	}
}
