/*
 * A static entry point that starts a VideoSlimTask with the given paths, size and bitrate. It
 * returns the task so the caller can keep or cancel it.
 */
package com.jalmenia.videoslimmer;

public class VideoSlimmer {

    public static VideoSlimTask convertVideo(String sourcePath, String destPath, int width, int height, int bitrate, ProgressListener listener) {
        VideoSlimTask task = new VideoSlimTask(listener);
        task.execute(sourcePath, destPath, width, height, bitrate);
        return task;
    }


    public interface ProgressListener {

        void onStart();

        void onFinish(boolean result);

        void onProgress(float percent);

    }

}
