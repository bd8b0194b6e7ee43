// Stand-in for the hybrid-app engine, which no registry serves.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONObject;

public class UZModuleContext {

    public interface Callback {
        void call(JSONObject ret, JSONObject err, boolean delete);
    }

    private final JSONObject mParams;
    private final Context mContext;
    private final Callback mCallback;

    public UZModuleContext(JSONObject params, Context context, Callback callback) {
        mParams = params;
        mContext = context;
        mCallback = callback;
    }

    public String optString(String name) {
        return mParams.optString(name);
    }

    public JSONObject optJSONObject(String name) {
        return mParams.optJSONObject(name);
    }

    public Context getContext() {
        return mContext;
    }

    public void success(JSONObject ret, boolean delete) {
        mCallback.call(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        mCallback.call(ret, err, delete);
    }
}
