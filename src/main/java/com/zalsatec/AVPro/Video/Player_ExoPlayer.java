/*
 * Drives one ExoPlayer for a host engine. Initialise records the creation options and posts
 * CreateExoPlayer. OpenVideoFromFile chooses a DataSource.Factory from the form of the path and
 * sets an HLS or progressive MediaSource, while Play, Pause and CloseVideo forward to the player.
 * All of these post to one main-looper Handler, which runs them in order, so anything posted after
 * CloseVideo sees the release already done. When audioSubsystem is 1, decoded PCM is teed into an
 * AudioCaptureBuffer that GrabAudio polls from the caller's thread. A process-wide SimpleCache
 * backs both cached streaming and the DownloadManager used by AddMediaToCache.
 */
package com.zalsatec.AVPro.Video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.util.Util;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * The class the engine calls. Every call that touches the ExoPlayer is posted to a Handler on the
 * main looper, since ExoPlayer refuses calls from other threads; GrabAudio reads the capture ring
 * buffer directly.
 */
public class Player_ExoPlayer
{
    // Holds one second of 8-channel 48 kHz audio for the host to poll.
    private static final int AUDIO_CAPTURE_CAPACITY = 48000 * 8;

    // media3 allows one SimpleCache per folder, so streaming and downloads share this one.
    private static SimpleCache s_SimpleCache;
    /**
     * Created once, through the synchronized GetDatabaseProvider, for the cache and the download
     * index.
     */
    private static StandaloneDatabaseProvider s_DatabaseProvider;
    /**
     * Created lazily by the first AddMediaToCache, on the main thread, and then shared by every
     * player.
     */
    public static DownloadManager s_DownloadManager;

    private final Context m_Context;
    private final Handler m_Handler;
    /**
     * One provider kept for the player's lifetime. Each open that carries a ClearKey response
     * swaps in a new session manager.
     */
    private final AVProDrmSessionManagerProvider m_DrmSessionManagerProvider = new AVProDrmSessionManagerProvider();
    /**
     * Written on the main thread by CreateExoPlayer and read by GrabAudio on the host's thread,
     * hence volatile.
     */
    private volatile AudioCaptureBuffer m_AudioCaptureBuffer;
    /**
     * Set by CloseVideo and cleared by the next OpenVideoFromFile, which then posts a new player
     * ahead of its own open.
     */
    private boolean m_Closed;

    // The options given to Initialise, so that a closed player can be created again.
    private int m_AudioSubsystem;
    private int m_Audio360Channels;
    private int m_Audio360LatencyMS;
    private boolean m_PreferSoftwareDecoder;
    private boolean m_ForceEnableMediaCodecAsynchronousQueueing;

    /**
     * Null until the posted creation runs, and null again after the posted release. Initialise
     * must come before the first open, Play or Pause, because those tasks dereference it.
     */
    ExoPlayer m_ExoPlayer;

    public Player_ExoPlayer(Context context)
    {
        m_Context = context;
        m_Handler = new Handler(Looper.getMainLooper());
    }

    public void Initialise(int audioSubsystem, int audio360Channels, int audio360LatencyMS, boolean preferSoftwareDecoder, boolean forceEnableMediaCodecAsynchronousQueueing)
    {
        m_AudioSubsystem = audioSubsystem;
        m_Audio360Channels = audio360Channels;
        m_Audio360LatencyMS = audio360LatencyMS;
        m_PreferSoftwareDecoder = preferSoftwareDecoder;
        m_ForceEnableMediaCodecAsynchronousQueueing = forceEnableMediaCodecAsynchronousQueueing;
        // The options are stored as well as posted so that OpenVideoFromFile can rebuild the
        // player the same way after CloseVideo.
        m_Handler.post(new CreateExoPlayerRunnable(this, audioSubsystem, audio360Channels, audio360LatencyMS, preferSoftwareDecoder, forceEnableMediaCodecAsynchronousQueueing));
    }

    /**
     * audio360Channels and audio360LatencyMS belong to a spatial-audio engine that this plug-in
     * does not ship; they are taken and left unused.
     */
    void CreateExoPlayer(int audioSubsystem, int audio360Channels, int audio360LatencyMS, boolean preferSoftwareDecoder, boolean forceEnableMediaCodecAsynchronousQueueing)
    {
        // Only audioSubsystem 1 turns on capture. Any other value builds default renderers and
        // leaves GrabAudio returning 0.
        AudioCaptureBuffer captureBuffer = audioSubsystem == 1 ? new AudioCaptureBuffer(AUDIO_CAPTURE_CAPACITY) : null;
        // Capacity is 384000 floats, that is 48000 times 8.
        DefaultRenderersFactory renderersFactory = captureBuffer != null ? new AudioCaptureRenderersFactory(m_Context, captureBuffer) : new DefaultRenderersFactory(m_Context);
        if (preferSoftwareDecoder) {
            // Puts extension (software) renderers ahead of the MediaCodec ones when both can play
            // a track.
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        }
        if (forceEnableMediaCodecAsynchronousQueueing) {
            renderersFactory.forceEnableMediaCodecAsynchronousQueueing();
        }
        // Set before the new player exists, so a rebuild replaces any earlier buffer with an empty
        // one.
        m_AudioCaptureBuffer = captureBuffer;
        m_ExoPlayer = new ExoPlayer.Builder(m_Context, renderersFactory).build();
    }

    public void OpenVideoFromFile(String path, long fileOffset, String hlsAesKey, String clearKeyResponse, boolean useCache)
    {
        if (m_Closed) {
            m_Closed = false;
            // Posted before the open below. The Handler runs tasks in order, so the sequence is
            // release, rebuild, then open.
            m_Handler.post(new RecreateExoPlayerRunnable(this, m_AudioSubsystem, m_Audio360Channels, m_Audio360LatencyMS, m_PreferSoftwareDecoder, m_ForceEnableMediaCodecAsynchronousQueueing));
        }
        m_Handler.post(() -> {
            Uri uri = Uri.parse(path);
            String scheme = uri.getScheme();
            boolean isNetwork = "http".equals(scheme) || "https".equals(scheme);
            // Judged from the URI alone, for example a path ending in .m3u8. The network and HLS
            // checks come first, so a local playlist also goes through DefaultDataSource, and
            // fileOffset is then ignored.
            boolean isHls = Util.inferContentType(uri) == C.CONTENT_TYPE_HLS;
            DataSource.Factory dataSourceFactory;
            if (isNetwork || isHls) {
                // HLS loads its keys through this factory too, and only DefaultDataSource reads data: URIs.
                dataSourceFactory = new DefaultDataSource.Factory(m_Context);
                // Only http and https sources are cached, all in the shared SimpleCache.
                if (isNetwork && useCache) {
                    dataSourceFactory = new CacheDataSourceFactory(m_Context, GetCache(m_Context), CacheDataSink.DEFAULT_FRAGMENT_SIZE, null, dataSourceFactory);
                }
            } else if (path.startsWith("jar:")) {
                dataSourceFactory = new DataSourceFactory_Jar(path, fileOffset);
            } else if (path.startsWith("/") || "file".equals(scheme)) {
                dataSourceFactory = new DataSourceFactory_File(fileOffset);
            } else {
                dataSourceFactory = new DataSourceFactory_Asset(fileOffset, m_Context);
            }

            MediaSource.Factory mediaSourceFactory;
            if (isHls) {
                HlsMediaSource.Factory hlsMediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);
                // The key reaches only HLS sources. A null or empty key leaves HLS with the
                // default parser.
                if (hlsAesKey != null && !hlsAesKey.isEmpty()) {
                    hlsMediaSourceFactory.setPlaylistParserFactory(new AESHlsPlaylistParserFactory(hlsAesKey));
                }
                mediaSourceFactory = hlsMediaSourceFactory;
            } else {
                mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
            }
            if (clearKeyResponse != null && !clearKeyResponse.isEmpty()) {
                // The response text is stored as UTF-8 bytes, and the callback hands it back for
                // key requests.
                m_DrmSessionManagerProvider.m_DrmSessionManager = new DefaultDrmSessionManager.Builder()
                        .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                        .build(new AVProLocalMediaDrmCallback(clearKeyResponse.getBytes(StandardCharsets.UTF_8)));
                // Opens without a ClearKey response do not attach the provider, so no session
                // manager is used for them.
                mediaSourceFactory.setDrmSessionManagerProvider(m_DrmSessionManagerProvider);
            }
            m_ExoPlayer.setMediaSource(mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri)));
            // prepare starts loading. Play may follow before loading completes, because both calls
            // go through the same queue.
            m_ExoPlayer.prepare();
        });
    }

    public void Play()
    {
        m_Handler.post(() -> m_ExoPlayer.play());
    }

    public void Pause()
    {
        m_Handler.post(() -> m_ExoPlayer.pause());
    }

    public void CloseVideo()
    {
        m_Closed = true;
        m_Handler.post(() -> {
            // After this, m_ExoPlayer stays null until OpenVideoFromFile posts a rebuild. Play or
            // Pause must not be posted in that gap.
            m_ExoPlayer.release();
            m_ExoPlayer = null;
        });
    }

    public int GrabAudio(float[] buffer, int count)
    {
        // Reads the volatile field once, so a rebuild on the main thread cannot swap the buffer
        // between the null check and Poll.
        AudioCaptureBuffer captureBuffer = m_AudioCaptureBuffer;
        return captureBuffer != null ? captureBuffer.Poll(buffer, count) : 0;
    }

    public void AddMediaToCache(String url, double minimumRequiredBitRate, int minimumRequiredResolutionHeight, int minimumRequiredResolutionWidth, double maximumRequiredBitRate, int maximumRequiredResolutionWidth, int maximumRequiredResolutionHeight)
    {
        m_Handler.post(() -> {
            DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(m_Context);
            if (s_DownloadManager == null) {
                // The DownloadManager, cache and database provider are shared static objects. Its
                // single-thread executor runs the downloads off the main thread.
                s_DownloadManager = new DownloadManager(m_Context, GetDatabaseProvider(m_Context), GetCache(m_Context), dataSourceFactory, Executors.newSingleThreadExecutor());
                // resumeDownloads lets queued or stored downloads start.
                s_DownloadManager.resumeDownloads();
            }
            Uri uri = Uri.parse(url);
            // Prepares the item with default renderers so its tracks can be inspected before the
            // callback chooses what to download.
            DownloadHelper downloadHelper = DownloadHelper.forMediaItem(m_Context, MediaItem.fromUri(uri), new DefaultRenderersFactory(m_Context), dataSourceFactory);
            // The callback receives the minimum limits as height then width, and the maximum
            // limits as width then height, the same order AddMediaToCache takes them.
            downloadHelper.prepare(new AddMediaToCacheCallback(this, uri, minimumRequiredBitRate, minimumRequiredResolutionHeight, minimumRequiredResolutionWidth, maximumRequiredBitRate,
                    maximumRequiredResolutionWidth, maximumRequiredResolutionHeight, DownloadHelper.getDefaultTrackSelectorParameters(m_Context)));
        });
    }

    void LogDownloadHelper(DownloadHelper downloadHelper, String path)
    {
        Object manifest = downloadHelper.getManifest();
        // Logs the path, the period count and the manifest's class name, or "none" when the helper
        // has no manifest.
        AVPLog.Debug("LogDownloadHelper : path = \"{0}\" | periodCount = {1} | manifest = {2}", path, downloadHelper.getPeriodCount(), manifest != null ? manifest.getClass().getSimpleName() : "none");
    }

    private static synchronized StandaloneDatabaseProvider GetDatabaseProvider(Context context)
    {
        // synchronized, so concurrent first calls still create only one provider. It is built on
        // the application context.
        if (s_DatabaseProvider == null) {
            s_DatabaseProvider = new StandaloneDatabaseProvider(context.getApplicationContext());
        }
        return s_DatabaseProvider;
    }

    private static synchronized SimpleCache GetCache(Context context)
    {
        if (s_SimpleCache == null) {
            // The folder is AVProVideo under the app cache directory. NoOpCacheEvictor never
            // evicts, so cached media stays until it is removed.
            s_SimpleCache = new SimpleCache(new File(context.getCacheDir(), "AVProVideo"), new NoOpCacheEvictor(), GetDatabaseProvider(context));
        }
        return s_SimpleCache;
    }

    /**
     * Renderers whose audio sink also hands the decoded PCM, as floats, to an AudioCaptureBuffer
     * through a TeeAudioProcessor.
     */
    private static final class AudioCaptureRenderersFactory extends DefaultRenderersFactory implements TeeAudioProcessor.AudioBufferSink
    {
        /**
         * Holds the ring buffer that handleBuffer writes to and GrabAudio polls.
         */
        private final AudioCaptureBuffer m_AudioCaptureBuffer;
        /**
         * The PCM encoding last reported by flush, which handleBuffer uses to decode the bytes
         * that follow.
         */
        private int m_Encoding;

        AudioCaptureRenderersFactory(Context context, AudioCaptureBuffer audioCaptureBuffer)
        {
            super(context);
            m_AudioCaptureBuffer = audioCaptureBuffer;
        }

        @Override
        protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams)
        {
            // Keeps the caller's float-output setting. The tee only observes the PCM and passes it
            // through to the sink unchanged.
            return new DefaultAudioSink.Builder(context)
                    .setEnableFloatOutput(enableFloatOutput)
                    .setAudioProcessors(new AudioProcessor[] { new TeeAudioProcessor(this) })
                    .build();
        }

        @Override
        public void flush(int sampleRateHz, int channelCount, int encoding)
        {
            // TeeAudioProcessor calls flush whenever the format is set, before any buffer in that
            // format arrives.
            m_Encoding = encoding;
        }

        @Override
        public void handleBuffer(ByteBuffer buffer)
        {
            // Works on a duplicate so the buffer's own position, which the sink still reads, is
            // left where it was. PCM here is little-endian.
            ByteBuffer pcm = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            float[] samples;
            // Float PCM takes 4 bytes per sample. Any other encoding is read as 16-bit samples of
            // 2 bytes.
            if (m_Encoding == C.ENCODING_PCM_FLOAT) {
                samples = new float[pcm.remaining() / 4];
                pcm.asFloatBuffer().get(samples);
            } else {
                samples = new float[pcm.remaining() / 2];
                for (int i = 0; i < samples.length; i++) {
                    // Dividing by 32768 maps 16-bit samples into -1 to just under 1. For example,
                    // 16384 becomes 0.5.
                    samples[i] = pcm.getShort() / 32768.0f;
                }
            }
            // When the buffer lacks room, the offer is refused whole, so audio the host does not
            // poll in time is dropped.
            m_AudioCaptureBuffer.OfferBytes(samples, 0, samples.length);
        }
    }
}
