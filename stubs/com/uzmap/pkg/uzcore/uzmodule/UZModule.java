// Stand-in for the hybrid-app engine's module base class, which no registry serves.
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {

    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    // "fs://name" is name in the app's files folder.
    public String makeRealPath(String path) {
        if (path.startsWith("fs://")) {
            return new File(mWebView.getContext().getFilesDir(), path.substring(5)).getPath();
        }
        return path;
    }
}
