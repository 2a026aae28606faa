/*
 * Turns an upload-authorization call result into an expiry value and a URL read from its JSON
 * body. Parsing runs only when a response exists, and any failure is stored in the inherited
 * exception field.
 */
package com.qiniu.qbox.up;

import com.qiniu.qbox.auth.CallRet;

import org.json.JSONException;
import org.json.JSONObject;

public class PutAuthRet extends CallRet {

    private int expires;
    private String url;

    public PutAuthRet(CallRet ret) {
        super(ret);
        if (response != null) {
            try {
                unmarshal(ret.getResponse());
            } catch (Exception e) {
                exception = e;
            }
        }
    }

    public void unmarshal(String s) throws JSONException {
        JSONObject obj = new JSONObject(s);
        if(obj.has("expiresIn")) {
            // The cast needs an integer JSON value; otherwise the constructor records the
            // ClassCastException.
            expires = (Integer) obj.get("expiresIn");
        }
        if(obj.has("url")) {
            url = (String) obj.get("url");
        }
    }

    public int getExpiresIn() {
        return expires;
    }
    public String getUrl() {
        return url;
    }
}
