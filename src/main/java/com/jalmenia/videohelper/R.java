package com.jalmenia.videohelper;

public final class R {
    private R() {
    }
}
