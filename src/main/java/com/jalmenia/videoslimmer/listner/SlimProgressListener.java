package com.jalmenia.videoslimmer.listner;

/**
 * Implementations must not touch the UI directly; VideoSlimTask forwards to the main thread.
 */
public interface SlimProgressListener {

    /**
     * Called to notify progress.
     * Call on background thread.
     *
     * @param percent Progress in [0.0, 100.0] range.
     */
    void onProgress(float percent);
}
