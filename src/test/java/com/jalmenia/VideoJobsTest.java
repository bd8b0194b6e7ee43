package com.jalmenia;

import static android.media.MediaCodecInfo.CodecCapabilities.*;
import static android.media.MediaFormat.*;
import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Surface;

import com.jalmenia.videoslimmer.VideoSlimmer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<String> mCalls = new ArrayList<>();
    private String mEncoded;

    // Plays the device: a video track whose byte i is i, frames after frames, audio 7 8 9, a
    // decoder that hands each frame on and a pass-through H.264 encoder.
    private void addSource(String path, int width, int height, int colorFormat, int rotation, int frames) {
        MediaFormat video = createVideoFormat("video/test", width, height);
        video.setInteger(KEY_COLOR_FORMAT, colorFormat);
        video.setInteger(KEY_ROTATION, rotation);
        video.setLong(KEY_DURATION, 1000);
        int frameSize = width * height * 3 / 2;
        byte[] samples = new byte[frames * frameSize];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) i;
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, samples);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), createAudioFormat("audio/test", 8000, 1), new byte[] {7, 8, 9});
        ShadowMediaCodec.addDecoder("video/test", new CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MIMETYPE_VIDEO_AVC, new CodecConfig(1 << 20, 1 << 20, new CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                mEncoded = format.getInteger(KEY_WIDTH) + "x" + format.getInteger(KEY_HEIGHT) + " " + format.getInteger(KEY_BIT_RATE);
            }
        }));
    }

    // Plays the engine: calls the module and waits for the script's callbacks.
    private void compress(String source, int width, int height, int rotation, int bitrate) throws Exception {
        int[] keys = {METADATA_KEY_VIDEO_WIDTH, METADATA_KEY_VIDEO_HEIGHT, METADATA_KEY_VIDEO_ROTATION, METADATA_KEY_BITRATE};
        int[] values = {width, height, rotation, bitrate};
        for (int i = 0; i < 4; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], "" + values[i]);
        }
        new XYVideoHelper(new UZWebView(mApp)).jsmethod_compress(new UZModuleContext(new JSONObject().put("source", source),
                mApp, (ret, err, delete) -> mCalls.add(ret + " " + err + " " + delete)));
        // A task queued after the conversion on AsyncTask's serial executor ends after it.
        FutureTask<Object> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] transcode(String source, int width, int height) throws Exception {
        File dest = File.createTempFile("slim", ".mp4");
        assertTrue(VideoSlimmer.convertVideo(source, dest.getPath(), width, height, 9000, null).get());
        return Files.readAllBytes(dest.toPath());
    }

    @Test
    public void compressesSidewaysSourceUprightIntoDefaultBox() throws Exception {
        addSource("/wide.mp4", 1366, 768, COLOR_FormatYUV420Planar, 90, 2);
        compress("/wide.mp4", 1366, 768, 90, 2000000);
        // Upright 768x1366 fits 360x640, encoded sideways.
        assertEquals("640x360 650000", mEncoded);
        assertEquals("{\"progress\":0} null false", mCalls.get(0));
        File out = mApp.getCacheDir().listFiles()[0];
        assertEquals("{\"success\":true,\"path\":" + JSONObject.quote(out.getPath()) + "} null true", mCalls.get(2));
        assertTrue(out.getName().endsWith(".mp4"));
        assertEquals(2 * 640 * 360 * 3 / 2 + 3, out.length());
    }

    @Test
    public void compressReportsFailureWithoutVideoTrack() throws Exception {
        compress("/none.mp4", 640, 480, 0, 500000);
        assertEquals(List.of("null {\"msg\":\"Failed to compress video\"} true"), mCalls);
    }

    @Test
    public void transcodesPlanarFramesAndCopiesAudio() throws Exception {
        addSource("/a.mp4", 4, 2, COLOR_FormatYUV420Planar, 0, 2);
        // Y keeps every other column, U and V one sample each.
        assertArrayEquals(new byte[] {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 7, 8, 9}, transcode("/a.mp4", 2, 2));
        assertEquals("2x2 9000", mEncoded);
    }

    @Test
    public void transcodesRotatedSemiPlanarFramesSideways() throws Exception {
        addSource("/b.mp4", 4, 4, COLOR_FormatYUV420SemiPlanar, 90, 1);
        // Upright 4x2 is encoded as 2x4, each UV pair whole.
        assertArrayEquals(new byte[] {0, 2, 4, 6, 8, 10, 12, 14, 16, 17, 20, 21, 7, 8, 9}, transcode("/b.mp4", 4, 2));
        assertEquals("2x4 9000", mEncoded);
    }
}
