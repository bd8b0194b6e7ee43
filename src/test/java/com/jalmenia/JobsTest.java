/*
 * Robolectric tests that drive the compress module and the slimmer against shadowed media classes,
 * and drive the WeChat pay entry activity with a simulated SDK message. addSource registers a
 * source's tracks and an encoder before compress or convertVideo runs. compress feeds in the
 * metadata the module reads and records each callback in mCalls as "ret err delete". The byte
 * checks rely on the registered encoder passing input through unchanged, so output files hold the
 * scaled frame bytes followed by the three audio bytes.
 */
package com.jalmenia;

import static android.media.MediaCodecInfo.CodecCapabilities.*;
import static android.media.MediaFormat.*;
import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.*;
import android.os.*;

import com.jalmenia.videoslimmer.VideoSlimmer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Shared across calls within one test, so a later compress call appends after earlier ones.
     */
    private final List<String> mCalls = new ArrayList<>();

    // Plays the device: a frame whose byte i is i, audio 7 8 9, and codecs.
    private void addSource(String path, int width, int height, int colorFormat, int rotation) {
        MediaFormat video = createVideoFormat("video/test", width, height);
        video.setInteger(KEY_COLOR_FORMAT, colorFormat);
        video.setInteger(KEY_ROTATION, rotation);
        video.setLong(KEY_DURATION, 1000);
        // YUV 4:2:0 size is width*height luma bytes plus half that again for chroma; (byte) i
        // wraps past 127.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, frame);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), createAudioFormat("audio/test", 8000, 1), new byte[] {7, 8, 9});
        // The encoder copies its input to its output, which lets tests read frame bytes straight
        // from the file.
        ShadowMediaCodec.addEncoder(MIMETYPE_VIDEO_AVC, new CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
    }

    // Plays the engine.
    private void compress(String source, String... metadata) throws Exception {
        // The metadata strings map in order to width, height, rotation and bitrate.
        int[] keys = {METADATA_KEY_VIDEO_WIDTH, METADATA_KEY_VIDEO_HEIGHT, METADATA_KEY_VIDEO_ROTATION, METADATA_KEY_BITRATE};
        for (int i = 0; i < 4; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], metadata[i]);
        }
        // Convert at once; callbacks wait on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new XYVideoHelper(new UZWebView(mApp)).jsmethod_compress(new UZModuleContext(new JSONObject().put("source", source),
                mApp, (ret, err, delete) -> mCalls.add(ret + " " + err + " " + delete)));
        // Runs the callbacks posted to the main looper before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void compressesIntoDefaultBoxOrReportsFailure() throws Exception {
        addSource("/wide.mp4", 4, 2, COLOR_FormatYUV420Planar, 90);
        compress("/wide.mp4", "1366", "768", "90", "2000000");
        // Takes the first file in the cache directory as the output.
        File out = mApp.getCacheDir().listFiles()[0];
        // A progress of 0 comes first, then success with the output path and delete set to true.
        assertEquals(List.of("{\"progress\":0} null false",
                "{\"success\":true,\"path\":" + JSONObject.quote(out.getPath()) + "} null true"), mCalls);
        // Upright 768x1366 fits 360x640: one such frame, then the audio.
        assertTrue(out.getName().endsWith(".mp4") && out.length() == 640 * 360 * 3 / 2 + 3);
        // No track is registered for this path, so conversion fails and a third callback reports
        // the error.
        compress("/none.mp4", "640", "480", "0", "500000");
        assertEquals("null {\"msg\":\"Failed to compress video\"} true", mCalls.get(2));
    }

    @Test
    public void transcodesRotatedSemiPlanarFramesAndCopiesAudio() throws Exception {
        addSource("/b.mp4", 4, 4, COLOR_FormatYUV420SemiPlanar, 90);
        File dest = File.createTempFile("slim", ".mp4");
        // Rotation 90 swaps the requested 4x2 into 2x4 encoded frames.
        assertTrue(VideoSlimmer.convertVideo("/b.mp4", dest.getPath(), 4, 2, 9000, null).get());
        // Upright 4x2 is encoded as 2x4: every other Y column, whole UV pairs.
        assertArrayEquals(new byte[] {0, 2, 4, 6, 8, 10, 12, 14, 16, 17, 20, 21, 7, 8, 9}, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void relaysWeChatPayResults() throws Exception {
        // Plays WeChat: the user cancelled.
        PayResp resp = new PayResp();
        resp.errCode = -2;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.targetPkgName = mApp.getPackageName();
        args.targetClassName = args.targetPkgName + ".wxapi.WXPayEntryActivity";
        // Sends a pay response with errCode -2 to the app's WXPayEntryActivity through the SDK
        // channel, which starts an activity intent.
        MMessageActV2.send(mApp, args);
        Intent intent = shadowOf(mApp).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // Resolves the started intent to its declared activity class, then builds that class by
        // reflection.
        String name = mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        var controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).create();
        // The entry activity must already be finishing after create.
        assertTrue(controller.get().isFinishing());
        // Delivers the same intent again through onNewIntent.
        controller.newIntent(intent);
        var sent = shadowOf(mApp).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals("com.pelreto.creator.weixinpay", sent.get(1).getAction());
        assertEquals(-2, sent.get(1).getIntExtra("errCode", 0));
    }
}
