// Stand-in for the hybrid-app engine, which no registry serves.
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {

    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    public String makeRealPath(String path) {
        if (path.startsWith("fs://")) {
            return new File(mWebView.getContext().getFilesDir(), path.substring(5)).getPath();
        }
        return path;
    }
}
