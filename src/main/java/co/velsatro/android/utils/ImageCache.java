/*
 * Loads images from URLs as Drawables, caching them in memory by the URL's MD5 hash and on disk
 * under that name, in the same directory BitmapImageCache uses. getInstance builds one shared
 * object. The memory cache holds only weak references, so a drawable stays cached only while
 * something else keeps it reachable. loadAsync merges requests for the same hash into one callback
 * list and starts a new thread for each first request, which runs loadSync and then calls every
 * waiting callback on that thread.
 */
package co.velsatro.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import co.velsatro.android.service.FileTransferService;
import co.velsatro.android.service.impl.FileTransferServiceImpl;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageCache {

	/**
	 * 超时时间一天
	 */
	@SuppressWarnings("unused")
	private static final long CACHE_TIMEOUT = 1000 * 60 * 60 * 24;
	
	public final static String LOCAL_POSITION_DIR = IOUtil.FS + "velsatro" + IOUtil.FS + "imageCache" + IOUtil.FS;
	
	private static ImageCache _instance = null;
	
	/**
	 * Guards both _cache and _callbacks; every access to them in this class happens while holding
	 * it.
	 */
	private final Object _lock = new Object();
	
	private Context context;
	
	private String imagePath = null;

	/**
	 * Entries whose drawable was collected are removed only when drawableFromCache next looks them
	 * up.
	 */
	private HashMap<String, WeakReference<Drawable>> _cache = new HashMap<String, WeakReference<Drawable>>();
	/**
	 * 网络图片与回调需要回调的对象
	 */
	private HashMap<String, List<ImageCallback>> _callbacks = new HashMap<String, List<ImageCallback>>();

	/**
	 * 返回实例
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized ImageCache getInstance(Context context) {
		if (_instance == null) {
			_instance = new ImageCache(context);
		}
		return _instance;
	}

	private ImageCache(Context context) {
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
	private Drawable drawableFromCache(String url, String hash) {
		synchronized (_lock) {
			WeakReference<Drawable> ref;
			Drawable drawable = null;
			if (_cache.containsKey(hash)) {
				ref = _cache.get(hash);
				if (ref != null) {
					drawable = ref.get();
					if (drawable == null) {
						// 弱引用已被回收，从缓存中删除
						_cache.remove(hash);
					}
				}
			}
			return drawable;
		}
	}

	/**
	 * 加载同步
	 * 
	 * @param url
	 * @param hash
	 * @return 
	 */
	private Drawable loadSync(String url, String hash) {
		
		Drawable drawable = null;
		
		try {
			
			// 从缓存器读取
			drawable = drawableFromCache(url, hash);

			File f;
			if(imagePath == null){
				f = new File(context.getCacheDir(), hash);
			}else{
				f = new File(imagePath + hash);
			}
				
			if (drawable == null) {

				// A file Drawable.createFromPath cannot read is deleted so it is downloaded again
				// below.
				if (f.exists()) {
					drawable = Drawable.createFromPath(f.getAbsolutePath());
					if (drawable == null) {
						f.delete();
					}
				}
				
				if (!f.exists()) {
					FileTransferService fts = new FileTransferServiceImpl(context);
					fts.downloadFile(url, f);
				}

				if(f.exists()){
					if (drawable == null) {
						// Skipped when the disk copy already gave a drawable, so a good file is
						// read only once.
						drawable = Drawable.createFromPath(f.getAbsolutePath());
						if (drawable == null) {
							f.delete();
						}
					}
				}

				synchronized(_lock)
				{
					if (drawable != null) {
						// The drawable goes in wrapped weakly, so this entry alone does not keep
						// it in memory.
						_cache.put(hash, new WeakReference<Drawable>(drawable));
					}
				}
			}
			
		} catch (Exception ex) {
			// Failures are logged and the drawable obtained so far, possibly null, is returned.
			Log.e(getClass().getName(), ex.getMessage(), ex);
		}
		
		return drawable;
	}
	
	public void loadAsync(final String url, ImageCallback callback) {
		if (url == null || url.equals("")) {
			return;
		}
		
		final String hash = getHash(url);
		
		synchronized (_lock) {
			List<ImageCallback> callbacks = _callbacks.get(hash);
			// A load for this hash is already running: join it instead of starting another.
			if (callbacks != null) {
				if (callback != null) {
					callbacks.add(callback);
				}
				return;
			}
			List<ImageCallback> newCallbacks = new ArrayList<ImageCallback>();
			if (callback != null) {
				newCallbacks.add(callback);
			}
			_callbacks.put(hash, newCallbacks);
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Drawable drawable = loadSync(url, hash);
				List<ImageCallback> callbacks;
				synchronized(_lock)
				{
					// After removal a new request starts a fresh load, which may find the drawable
					// in memory or the file on disk.
					callbacks = _callbacks.remove(hash);
				}
				for (ImageCallback iter : callbacks) {
					// The drawable is null when every step failed; this runs on the loader thread,
					// so UI work has to be posted by the callback.
					iter.onImageLoaded(drawable, url);
				}
			}
		}, "ImageCache loader: " + url).start();
	}

	private String createFileDir(){
		String path = IOUtil.getBaseLocalLocation(context);
		String res = path + LOCAL_POSITION_DIR;
		if(!IOUtil.isDirExist(res)){
			boolean isMakeDir = IOUtil.makeDirs(res);
			if(!isMakeDir){
				// Null makes loadSync fall back to context.getCacheDir().
				res = null;
			}
		}
		return res;
	}
	
	public interface ImageCallback {
		public void onImageLoaded(Drawable drawable, String url);
	}
}
