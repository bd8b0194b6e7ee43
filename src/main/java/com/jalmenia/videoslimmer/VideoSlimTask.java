/*
 * Runs one conversion off the UI thread with AsyncTask. onStart fires before the work begins. The
 * encoder's background progress is forwarded through publishProgress, so the listener sees it on
 * the UI thread. The boolean result then goes to onFinish. A null listener is allowed and simply
 * receives nothing.
 */
package com.jalmenia.videoslimmer;

import android.os.AsyncTask;

import com.jalmenia.videoslimmer.listner.SlimProgressListener;

public class VideoSlimTask extends AsyncTask<Object, Float, Boolean> {

    private final VideoSlimmer.ProgressListener mListener;

    public VideoSlimTask(VideoSlimmer.ProgressListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mListener != null) {
            mListener.onStart();
        }
    }

    @Override
    protected Boolean doInBackground(Object... paths) {
        VideoSlimEncoder encoder = new VideoSlimEncoder();
        // Parameters are read by position as source, destination, width, height and bitrate,
        // matching the order VideoSlimmer passes to execute. Any other order fails the casts.
        return encoder.convertVideo((String) paths[0], (String) paths[1], (Integer) paths[2], (Integer) paths[3], (Integer) paths[4], new SlimProgressListener() {

            @Override
            public void onProgress(float progress) {
                publishProgress(progress);
            }

        });
    }

    /**
     * Call on ui thread.
     */
    @Override
    protected void onProgressUpdate(Float... progress) {
        super.onProgressUpdate(progress);
        if (mListener != null) {
            mListener.onProgress(progress[0]);
        }
    }

    /**
     * Call on ui thread.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mListener != null) {
            mListener.onFinish(result);
        }
    }

}
