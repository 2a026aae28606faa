/*
 * Helpers that prepare a URL for an added query parameter and take the file name from a URL.
 */
package co.velsatro.android.utils;

public class StringUtils {

	public static String getUrl(String imgUrl) {
		// Example: "a/b.jpg" becomes "a/b.jpg?", while "a/b.jpg?x=1" becomes "a/b.jpg?x=1&".
		if (imgUrl.indexOf("?") != -1) {
			imgUrl = imgUrl + "&";
		} else {
			imgUrl = imgUrl + "?";
		}
		return imgUrl;
	}
	
	/**
	 * 截取URL中最后一个"/"之后、"?"之前的文件名
	 */
	public static String getPathName(String mUrl) {
		String path = null;
		try {
			path = "";
			if (mUrl.contains("?") && mUrl.contains("/")) {
				path = mUrl.substring(mUrl.lastIndexOf("/") + 1, mUrl.indexOf("?"));
			} else if (mUrl.contains("/")) {
				path = mUrl.substring(mUrl.lastIndexOf("/") + 1);
			}
		} catch (Exception e) {
			
		}
		return path;
	}
}
