// Stand-in for the Qiniu cloud storage SDK's upload policy (com.qiniu.qbox.demo.AuthPolicy). It
// signs the upload token that the upload server stand-in checks:
// accessKey:urlsafeBase64(HmacSHA1(secretKey, encodedPolicy)):encodedPolicy, where encodedPolicy
// is urlsafeBase64 of {"scope":"<bucket>","deadline":<unix seconds>}. The keys come from the
// System properties qiniu.access.key / qiniu.secret.key (defaults stub-access-key /
// stub-secret-key), as the server reads them.
package com.qiniu.qbox.demo;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import android.util.Base64;

public class AuthPolicy {

	private final String scope;
	private final long expiresSeconds;

	/**
	 * @param scope the bucket the token allows uploads to
	 * @param expiresSeconds how long from now the token stays valid
	 */
	public AuthPolicy(String scope, long expiresSeconds) {
		this.scope = scope;
		this.expiresSeconds = expiresSeconds;
	}

	public String makeAuthTokenString() {
		String accessKey = System.getProperty("qiniu.access.key", "stub-access-key");
		String secretKey = System.getProperty("qiniu.secret.key", "stub-secret-key");
		try {
			JSONObject policy = new JSONObject();
			policy.put("scope", scope);
			policy.put("deadline", System.currentTimeMillis() / 1000 + expiresSeconds);
			String encodedPolicy = urlSafeBase64(policy.toString().getBytes("UTF-8"));
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
			String sign = urlSafeBase64(mac.doFinal(encodedPolicy.getBytes("UTF-8")));
			return accessKey + ":" + sign + ":" + encodedPolicy;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String urlSafeBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
