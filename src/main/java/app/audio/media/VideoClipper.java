/*
 * Copies a time range of one media file into a new file without re-encoding. openSource opens a
 * MediaExtractor on the source, selects its audio and video tracks, and records their formats, the
 * largest declared input size and the rotation. export then registers those formats with a
 * MediaMuxer and copies samples one by one between a start and an end time. openSource must run
 * first, because export reads the extractor and the lists it fills.
 */
package app.audio.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

@kotlin.Deprecated(message = "not compatible")
public final class VideoClipper {

    public final String tag = "LassoVideoClip";

    public  final String srcPath;

    /**
     * Counts every track in the source, including tracks that are not selected; export uses it
     * only to size its map.
     */
    public  int trackCount;

    /**
     * The largest max-input-size among the selected tracks, or 8192 when none declares one; export
     * sizes its single reusable sample buffer with it.
     */
    public  int maxInputSize;

    /**
     * Degrees passed to the muxer as its orientation hint; stays 90 when the source has no
     * rotation metadata.
     */
    public  int rotation = 90;

    public  MediaExtractor extractor;

    public  final ArrayList<MediaFormat> trackFormats = new ArrayList<>();

    /**
     * The extractor's index of each track in trackFormats, at the same position.
     */
    public  final ArrayList<Integer> trackIndices = new ArrayList<>();

    public VideoClipper(@org.jetbrains.annotations.NotNull String srcPath) {
        super();
        Intrinsics.checkParameterIsNotNull(srcPath,"srcPath");
        this.srcPath = srcPath;
    }

    // start in millis
    //end in millis
    public final void export(long start, long end, @org.jetbrains.annotations.NotNull String outputTo) throws IOException {
        Intrinsics.checkParameterIsNotNull(outputTo,"outputTo");
        MediaMuxer muxer = new MediaMuxer(outputTo, 0);
        // Keys are the extractor's track indices; values are the track ids returned by the muxer.
        HashMap trackMap = new HashMap(this.trackCount);
        int count = this.trackFormats.size();

        for(int index = 0; index < count; ++index) {
            MediaFormat trackFormat = (MediaFormat)this.trackFormats.get(index);
            int trackId = muxer.addTrack(trackFormat);
            trackMap.put(this.trackIndices.get(index), trackId);
        }

        // Both the tracks and this hint have to be set before muxer.start() below.
        muxer.setOrientationHint(this.rotation);
        // Seeking lands on the sync sample at or before the start, so output can begin earlier
        // than asked, e.g. start 2000 ms seeks to the key frame at or before 2,000,000 us. With
        // start 0 there is no seek, and reading continues from the extractor's current position.
        if (start > 0L) {
            MediaExtractor ex = this.extractor;
            if (ex == null) {
                Intrinsics.throwUninitializedPropertyAccessException("extractor");
            }
            long startInUs=1000*start;
            ex.seekTo(startInUs,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }

        ByteBuffer buffer = ByteBuffer.allocate(this.maxInputSize);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        try {
            muxer.start();
            boolean done = false;

            while(!done) {
                bufferInfo.offset = 0;
                MediaExtractor readExtractor = this.extractor;
                if (readExtractor == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("extractor");
                }

                // A negative size means the extractor has no more samples in the selected tracks.
                bufferInfo.size = readExtractor.readSampleData(buffer, 0);
                if (bufferInfo.size < 0) {
                    done = true;
                    bufferInfo.size = 0;
                    break;
                }

                MediaExtractor timeExtractor = this.extractor;
                if (timeExtractor == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("extractor");
                }

                long presentationTimeUs = timeExtractor.getSampleTime();
                bufferInfo.presentationTimeUs = presentationTimeUs;
                // Stops at the first sample past end*1000 us from any track, so a sample exactly
                // at the end is still written; an end of 0 or less copies to the end of the file.
                if (end > 0L && presentationTimeUs > end*1000) {
                    done = true;
                    break;
                }

                MediaExtractor flagsExtractor = this.extractor;
                if (flagsExtractor == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("extractor");
                }

                bufferInfo.flags = flagsExtractor.getSampleFlags();
                MediaExtractor trackExtractor = this.extractor;
                if (trackExtractor == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("extractor");
                }

                // Samples from a track that is missing from the map are written to muxer track 0.
                Integer mappedTrack = (Integer)trackMap.get(trackExtractor.getSampleTrackIndex());
                if (mappedTrack == null) {
                    mappedTrack = 0;
                }

                int dstTrack = mappedTrack;
                muxer.writeSampleData(dstTrack, buffer, bufferInfo);
                MediaExtractor advanceExtractor = this.extractor;
                if (advanceExtractor == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("extractor");
                }

                advanceExtractor.advance();
            }

            // Reached only when the loop ends normally; an IllegalStateException from the muxer or
            // extractor is rethrown as IOException, and release in finally runs either way.
            muxer.stop();
        } catch (IllegalStateException e) {
            throw new IOException(e);
        } finally {
            muxer.release();
        }

    }

    public final void openSource() throws IOException {
        MediaExtractor newExtractor = new MediaExtractor();
        this.extractor = newExtractor;
        if (newExtractor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("extractor");
        }

        // Throws IOException for an unreadable path, leaving the extractor field set but no tracks
        // recorded.
        newExtractor.setDataSource(this.srcPath);
        MediaExtractor sourceExtractor = this.extractor;
        if (sourceExtractor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("extractor");
        }

        this.trackCount = sourceExtractor.getTrackCount();
        this.maxInputSize = -1;
        int count = this.trackCount;

        for(int index = 0; index < count; ++index) {
            MediaExtractor formatExtractor = this.extractor;
            if (formatExtractor == null) {
                Intrinsics.throwUninitializedPropertyAccessException("extractor");
            }

            MediaFormat mediaFormat = formatExtractor.getTrackFormat(index);
            String mime = mediaFormat.getString("mime");
            Intrinsics.checkExpressionValueIsNotNull(mime, "mime");
            // Only audio and video tracks are selected and recorded, in source order, which keeps
            // trackFormats and trackIndices aligned; other tracks are never read.
            boolean isAudioOrVideo = StringsKt.startsWith(mime, "audio/", false) || StringsKt.startsWith(mime, "video/", false);
            if (isAudioOrVideo) {
                MediaExtractor selectExtractor = this.extractor;
                if (selectExtractor == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("extractor");
                }

                selectExtractor.selectTrack(index);
                this.trackFormats.add(mediaFormat);
                this.trackIndices.add(index);
                if (mediaFormat.containsKey("max-input-size")) {
                    int inputSize = mediaFormat.getInteger("max-input-size");
                    int currentMax = this.maxInputSize;
                    this.maxInputSize = inputSize > currentMax ? inputSize : currentMax;
                }
            }
        }

        if (this.maxInputSize < 0) {
            this.maxInputSize = 8192;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this.srcPath);
        String rotationValue = retriever.extractMetadata(24);
        retriever.release();
        // A missing value keeps 90; a non-numeric value makes parseInt throw
        // NumberFormatException.
        if (rotationValue != null) {
            this.rotation = Integer.parseInt(rotationValue);
        }
    }

}
