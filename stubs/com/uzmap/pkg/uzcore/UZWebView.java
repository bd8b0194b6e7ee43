// Stand-in for the hybrid-app engine, which no registry serves.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {

    private final Context mContext;

    public UZWebView(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
