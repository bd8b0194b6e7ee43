/*
 * Transcodes the first video track of a media file into an H.264 track of the requested size and
 * bitrate, and copies the first audio track unchanged into the same MP4. Compressed samples go
 * from the extractor into a decoder. Each decoded frame is resized on the CPU by scale into an
 * encoder input buffer, and the encoded output goes to the muxer. The encoder is built only after
 * the decoder reports its output color format, and the muxer starts only after the encoder reports
 * its own format, so audio is written only once the video is finished. Any failure returns false,
 * and whatever was created is released either way.
 */
package com.jalmenia.videoslimmer;

import static android.media.MediaCodec.*;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaFormat.*;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.jalmenia.videoslimmer.listner.SlimProgressListener;

import java.nio.ByteBuffer;

public class VideoSlimEncoder {

    /**
     * Ten milliseconds, used only for decoder waits; encoder output is polled without waiting.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Width and height are the upright size the viewer should see. The listener gets percent
     * progress for each encoded sample, so it must not be null once video is written. Returns
     * false when there is no video track or anything throws.
     */
    public boolean convertVideo(String sourcePath, String destPath, int width, int height, int bitrate, SlimProgressListener listener) {
        // An extractor reads one selected track, so the audio has its own.
        MediaExtractor extractor = new MediaExtractor(), audio = new MediaExtractor();
        MediaCodec decoder = null, encoder = null;
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(sourcePath);
            audio.setDataSource(sourcePath);
            // Each call selects the first matching track on its own extractor; a missing audio
            // track only yields null and skips the audio copy.
            MediaFormat format = selectTrack(extractor, "video/"), audioFormat = selectTrack(audio, "audio/");
            if (format == null) {
                return false;
            }
            // A missing rotation counts as 0. Example: a request for 4x2 with rotation 90 encodes
            // 2x4 frames, and players show them as 4x2.
            int rotation = format.containsKey(KEY_ROTATION) ? format.getInteger(KEY_ROTATION) : 0;
            // Sideways frames stay sideways; the orientation hint turns them upright.
            if (rotation == 90 || rotation == 270) {
                int temp = width;
                width = height;
                height = temp;
            }
            muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(rotation);
            // The audio track keeps the source format, so its samples are copied without
            // re-encoding; -1 means no audio is copied.
            int audioTrack = audioFormat == null ? -1 : muxer.addTrack(audioFormat);
            int videoTrack = -1;
            // planar stays true until the decoder names its color format; only the encoder's
            // end-of-stream sets done.
            boolean planar = true, inputDone = false, done = false;
            decoder = createDecoderByType(format.getString(KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            BufferInfo info = new BufferInfo();
            while (!done) {
                // Once end of input is queued, no more input buffers are requested, but the loop
                // keeps draining both codecs.
                int index = inputDone ? -1 : decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                    // readSampleData returns a negative size at the end of the track, so an empty
                    // buffer flagged end-of-stream is queued instead.
                    inputDone = size < 0;
                    decoder.queueInputBuffer(index, 0, Math.max(size, 0), extractor.getSampleTime(), inputDone ? BUFFER_FLAG_END_OF_STREAM : 0);
                    extractor.advance();
                }
                index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // The encoder takes the decoder's color format, so a decoded frame only needs
                // resizing, not conversion, before it is encoded.
                if (index == INFO_OUTPUT_FORMAT_CHANGED) {
                    int colorFormat = decoder.getOutputFormat().getInteger(KEY_COLOR_FORMAT);
                    // Any format other than I420 is treated as semi-planar, with interleaved UV
                    // pairs.
                    planar = colorFormat == COLOR_FormatYUV420Planar;
                    MediaFormat output = createVideoFormat(MIMETYPE_VIDEO_AVC, width, height);
                    output.setInteger(KEY_BIT_RATE, bitrate);
                    // Uses the source frame rate when known, otherwise 30, with a key frame every
                    // second.
                    output.setInteger(KEY_FRAME_RATE, format.containsKey(KEY_FRAME_RATE) ? format.getInteger(KEY_FRAME_RATE) : 30);
                    output.setInteger(KEY_I_FRAME_INTERVAL, 1);
                    output.setInteger(KEY_COLOR_FORMAT, colorFormat);
                    encoder = createEncoderByType(MIMETYPE_VIDEO_AVC);
                    encoder.configure(output, null, null, CONFIGURE_FLAG_ENCODE);
                    encoder.start();
                } else if (index >= 0) {
                    // The encoder is drained each round, so an input buffer comes free.
                    int input = encoder.dequeueInputBuffer(-1);
                    ByteBuffer frame = encoder.getInputBuffer(input);
                    // A buffer with no data, such as a bare end-of-stream, is forwarded empty with
                    // its flags, so end-of-stream reaches the encoder.
                    if (info.size > 0) {
                        // The source size comes from the track format, so the decoded planes are
                        // read as tightly packed at that width and height, starting at the
                        // buffer's position.
                        scale(decoder.getOutputBuffer(index), frame, format.getInteger(KEY_WIDTH), format.getInteger(KEY_HEIGHT), width, height, planar);
                    }
                    // scale advanced the buffer from zero, so its position is the number of bytes
                    // written.
                    encoder.queueInputBuffer(input, 0, frame.position(), info.presentationTimeUs, info.flags);
                    decoder.releaseOutputBuffer(index, false);
                }
                // Drains all ready encoder output without waiting; the loop is skipped in rounds
                // before the encoder exists.
                while (encoder != null && (index = encoder.dequeueOutputBuffer(info, 0)) != INFO_TRY_AGAIN_LATER) {
                    if (index == INFO_OUTPUT_FORMAT_CHANGED) {
                        // The muxer may start only after every track is added. The video format
                        // with its codec data is known only at this point, and the audio track was
                        // added earlier.
                        videoTrack = muxer.addTrack(encoder.getOutputFormat());
                        muxer.start();
                    } else if (index >= 0) {
                        if (info.size > 0) {
                            muxer.writeSampleData(videoTrack, encoder.getOutputBuffer(index), info);
                            // Percent of the source duration: a sample at 500000 µs of a 1000000
                            // µs track reports 50. A track format without a duration throws here,
                            // and the call returns false.
                            listener.onProgress(info.presentationTimeUs * 100f / format.getLong(KEY_DURATION));
                        }
                        encoder.releaseOutputBuffer(index, false);
                        done = (info.flags & BUFFER_FLAG_END_OF_STREAM) != 0;
                    }
                }
            }
            // One 1 MiB buffer is reused for every audio sample.
            ByteBuffer buffer = ByteBuffer.allocateDirect(1 << 20);
            int size;
            // Audio samples are written after all video, each with its own time and flags.
            while (audioTrack >= 0 && (size = audio.readSampleData(buffer, 0)) >= 0) {
                info.set(0, size, audio.getSampleTime(), audio.getSampleFlags());
                muxer.writeSampleData(audioTrack, buffer, info);
                buffer.clear();
                audio.advance();
            }
            muxer.stop();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success and on failure; the codecs and the muxer are still null if setup
            // failed before they were made.
            extractor.release();
            audio.release();
            if (decoder != null) {
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /**
     * Returns the format of the first track whose MIME type starts with the prefix, such as
     * video/avc for video/. It selects that track so readSampleData reads from it, and returns
     * null if none matches.
     */
    private static MediaFormat selectTrack(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.getString(KEY_MIME).startsWith(prefix)) {
                extractor.selectTrack(i);
                return format;
            }
        }
        return null;
    }

    // Nearest neighbour, plane by plane: Y, then U and V or the UV pairs at half size.
    private static void scale(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, boolean planar) {
        int base = src.position();
        for (int plane = 0; plane < (planar ? 3 : 2); plane++) {
            // Chroma planes are half the width and height. In the semi-planar case the second
            // plane has two bytes per sample, U and V.
            int div = plane == 0 ? 1 : 2, pixel = planar || plane == 0 ? 1 : 2;
            int sw = srcWidth / div, sh = srcHeight / div, dw = dstWidth / div, dh = dstHeight / div;
            for (int y = 0; y < dh; y++) {
                for (int x = 0; x < dw * pixel; x++) {
                    // Each output sample takes source row y*sh/dh and column x*sw/dw. Example: a
                    // 4x4 Y plane scaled to 2x4 reads bytes 0 2, 4 6, 8 10, 12 14, and its 2x2
                    // plane of UV pairs scaled to 1x2 reads the pairs at 16 and 20.
                    dst.put(src.get(base + (y * sh / dh * sw + x / pixel * sw / dw) * pixel + x % pixel));
                }
            }
            // Steps past the plane at the source size, for example 16 bytes for a 4x4 Y plane.
            base += sw * sh * pixel;
        }
    }
}
