/*
 * Plain data holder with four string fields, each null until set. Unlike the sound models it is
 * not Serializable, so it cannot travel in Intent extras the way they do.
 */
package co.velsatro.android.model;

/**
 * The upload slot the backend hands out for a recorded sound: the bucket and key to upload
 * to, the upload token, and the base URL that serves the uploaded file.
 */
public class CollectModel {
	private String baseUrl;
	private String key;
	private String token;
	private String bucket;

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}
}
