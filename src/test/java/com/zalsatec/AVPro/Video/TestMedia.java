package com.zalsatec.AVPro.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.offline.Download;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Media made by the tests, and the main looper run as the engine's frames would run it.
 * src/test/assets/clip.wav holds Wav() behind Header().
 */
final class TestMedia
{
    /**
     * Half a second at 8 kHz.
     */
    static final int SAMPLES = 4000;

    static short Sample(int i)
    {
        // i * 97 % 2001 is 0 to 2000 for i >= 0, so results fall within -16000 to 16000. Sample(1)
        // is (97 - 1000) * 16 = -14448.
        return (short) (((i * 97) % 2001 - 1000) * 16);
    }

    /** A 100-byte header, as a host's container would put before the media. */
    static byte[] Header()
    {
        byte[] header = new byte[100];
        for (int i = 0; i < header.length; i++) {
            // The header bytes do not start with RIFF, so a player that skips too few of them will
            // not find the WAV.
            header[i] = (byte) (i * 7);
        }
        return header;
    }

    /** 16-bit mono PCM at 8 kHz, half a second. */
    static byte[] Wav()
    {
        ByteBuffer wav = ByteBuffer.allocate(44 + SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8: 44 + 8000 - 8 = 8036. The fmt chunk gives PCM,
        // 1 channel, 8000 Hz, 16000 bytes/s, block align 2 and 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + SAMPLES * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(SAMPLES * 2);
        for (int i = 0; i < SAMPLES; i++) {
            wav.putShort(Sample(i));
        }
        return wav.array();
    }

    static byte[] HeaderAndWav()
    {
        // 100 + 44 + 8000 = 8144 bytes.
        return ByteBuffer.allocate(100 + 44 + SAMPLES * 2).put(Header()).put(Wav()).array();
    }

    /** Runs the main looper until playback ends or fails; returns the floats that GrabAudio gave. */
    static float[] PlayToEnd(Player_ExoPlayer player)
    {
        // Starts at twice the expected sample count and doubles if more arrives.
        float[] captured = new float[SAMPLES * 2];
        int count = 0;
        float[] buffer = new float[1024];
        // The bound is 6000 frames of 10 ms looper time. The 2 ms real sleep lets threads other
        // than the main one run between frames.
        for (int frame = 0; frame < 6000; frame++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
            // GrabAudio is drained each frame until it returns 0.
            for (int n; (n = player.GrabAudio(buffer, buffer.length)) > 0; count += n) {
                if (captured.length < count + n) {
                    captured = Arrays.copyOf(captured, 2 * (count + n));
                }
                System.arraycopy(buffer, 0, captured, count, n);
            }
            if (player.m_ExoPlayer != null && player.m_ExoPlayer.getPlayerError() != null) {
                break;
            }
            if (player.m_ExoPlayer != null && player.m_ExoPlayer.getPlaybackState() == Player.STATE_ENDED && frame > 0) {
                break;
            }
        }
        // Trimmed to the floats actually captured.
        return Arrays.copyOf(captured, count);
    }

    /** The capture holds the WAV's samples, in order, as 16-bit PCM divided by 32768. */
    static void AssertCapturedWav(Player_ExoPlayer player, float[] captured)
    {
        assertEquals(null, player.m_ExoPlayer.getPlayerError());
        assertEquals(Player.STATE_ENDED, player.m_ExoPlayer.getPlaybackState());
        assertEquals(SAMPLES, captured.length);
        for (int i = 0; i < SAMPLES; i++) {
            // Exact match: Sample(1) must come back as -14448 / 32768 = -0.44091796875.
            assertEquals(Sample(i) / 32768.0f, captured[i], 0.0f);
        }
    }

    /** ADTS frames of AAC-LC mono at 8 kHz, 1024 samples each; the payload is never decoded here. */
    static byte[] Adts(int frames)
    {
        // A 7-byte header plus 16 payload bytes makes a 23-byte frame.
        int length = 7 + 16;
        ByteBuffer adts = ByteBuffer.allocate(frames * length);
        for (int i = 0; i < frames; i++) {
            // Bytes 4 and 5 carry the length from the code: 23 >> 3 = 2, and (23 & 7) << 5 = 0xE0,
            // ORed with 0x1F.
            adts.put(new byte[] { (byte) 0xFF, (byte) 0xF1, (byte) 0x6C, (byte) 0x40, (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC });
            adts.put(new byte[16]);
        }
        return adts.array();
    }

    /**
     * Writes to folder an AES-128 media playlist, media.m3u8, of two 1 s segments encrypted with
     * key, whose key URI points nowhere reachable, and a multivariant playlist, main.m3u8, over it.
     */
    static void WriteAesHls(File folder, byte[] key) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The zero IV matches the IV written in the playlist's key line.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"http://127.0.0.1:1/key\",IV=0x00000000000000000000000000000000\n");
        for (int i = 0; i < 2; i++) {
            // After doFinal, the cipher returns to its initial key and zero IV, so each segment is
            // encrypted as the playlist declares. Eight frames of 1024 samples at 8 kHz give 1.024
            // s.
            Files.write(new File(folder, "seg" + i + ".aac").toPath(), cipher.doFinal(Adts(8)));
            playlist.append("#EXTINF:1.024,\nseg").append(i).append(".aac\n");
        }
        playlist.append("#EXT-X-ENDLIST\n");
        Files.write(new File(folder, "media.m3u8").toPath(), playlist.toString().getBytes());
        Files.write(new File(folder, "main.m3u8").toPath(), "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=64000\nmedia.m3u8\n".getBytes());
    }

    /** The device's active network is up and validated, as the download manager requires. */
    static void ValidateNetwork(Context context)
    {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are set on the current active network.
        Shadows.shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper until the download of id, queued by AddMediaToCache, ends; returns it. */
    static Download AwaitDownload(String id) throws Exception
    {
        Download download = null;
        // Waits up to 3000 frames of 10 ms looper time.
        for (int frame = 0; frame < 3000; frame++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
            // Null until the download manager exists and has indexed the id.
            download = Player_ExoPlayer.s_DownloadManager != null ? Player_ExoPlayer.s_DownloadManager.getDownloadIndex().getDownload(id) : null;
            // Completed and failed both end the wait. Otherwise the last value seen is returned,
            // which may be null or non-terminal.
            if (download != null && download.isTerminalState()) {
                break;
            }
        }
        return download;
    }
}
