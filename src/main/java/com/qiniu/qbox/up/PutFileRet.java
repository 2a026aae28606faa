/*
 * Turns an upload call result into the "hash" value read from its JSON body. Parsing runs only
 * when a response exists, and failures go into the inherited exception field.
 */
package com.qiniu.qbox.up;

import com.qiniu.qbox.auth.CallRet;

import org.json.JSONException;
import org.json.JSONObject;

public class PutFileRet extends CallRet {

    private String hash;

    public PutFileRet(CallRet ret) {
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
        if(obj.has("hash")) {
            // Without a "hash" key the field stays null.
            hash = (String) obj.get("hash");
        }
    }

    public String getHash() {
        return hash;
    }
}
