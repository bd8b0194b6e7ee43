/*
 * Compresses a video for the script side. It reads the source's size, rotation and bitrate, picks
 * a target box and bitrate from the optional quality setting, scales the frame down to fit, and
 * hands the work to VideoSlimmer. Results come back asynchronously on the same context: fractional
 * progress first, then either the output path or an error message.
 */
package com.jalmenia;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.jalmenia.videoslimmer.VideoSlimmer;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class XYVideoHelper extends UZModule {

    public XYVideoHelper(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_compress(final UZModuleContext context) {
        String sourcePath = Uri.parse(makeRealPath(context.optString("source"))).toString();
        // Each call writes to a new UUID-named .mp4 in the app cache directory, and onFinish
        // returns this path on success.
        final String outputUri = String.format("%s/%s.mp4", context.getContext().getCacheDir().getPath(), UUID.randomUUID().toString());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(sourcePath);
        float width = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        float height = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int orientation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        int bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A 90 or 270 degree rotation means the stored frame is sideways, so width and height are
        // swapped before fitting. For example, a 1920x1080 stream tagged 90 is fitted as
        // 1080x1920.
        if (orientation == 90 || orientation == 270) {
            float temp = height;
            height = width;
            width = temp;
        }
        int targetBitrate = 650000, targetWidth = 640, targetHeight = 640;
        JSONObject options = context.optJSONObject("options");
        // Only "medium" and "high" change the defaults. A missing options object, a missing
        // quality or any other value keeps the 640 box and the 650000 bitrate.
        String quality = options != null ? options.optString("quality") : "";
        if ("medium".equals(quality)) {
            targetBitrate = 1300000;
            targetWidth = 1280;
            targetHeight = 1280;
        } else if ("high".equals(quality)) {
            targetBitrate = 2600000;
            targetWidth = 1920;
            targetHeight = 1920;
        }
        // The smaller ratio makes both sides fit the square box, and the next line's cap of 1
        // prevents upscaling. For example, 1920x1080 at the default gives min(0.333, 0.593), so
        // the output is 640x360.
        float scale = Math.min(targetWidth / width, targetHeight / height);
        scale = Math.min(scale, 1.0f);
        width *= scale;
        height *= scale;
        // Both dimensions are rounded to even numbers, so 853.3 becomes round(426.65)*2 = 854.
        width = Math.round(width / 2) * 2;
        height = Math.round(height / 2) * 2;
        // The bitrate is the lower of the target and the source's own, so a low-bitrate source is
        // never raised.
        VideoSlimmer.convertVideo(sourcePath, outputUri, (int) width, (int) height, Math.min(targetBitrate, bitrate), new VideoSlimmer.ProgressListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(boolean result) {
                if (result) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("success", true);
                        ret.put("path", outputUri);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    context.success(ret, true);
                } else {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("msg", "Failed to compress video");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    context.error(null, ret, true);
                }
            }

            @Override
            public void onProgress(float progress) {
                JSONObject ret = new JSONObject();
                try {
                    // The encoder reports percent from 0 to 100, so this sends a 0 to 1 fraction.
                    // Progress passes false as the last argument, while both final results pass
                    // true.
                    ret.put("progress", progress / 100);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                context.success(ret, false);
            }
        });
    }

}
