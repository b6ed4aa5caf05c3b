/*
 * Serves a three-variant HLS stream and a WAV clip from a local HttpServer. The tests check that
 * AddMediaToCache downloads only the variants inside the size limits, or only the last variant
 * when none qualifies. They also check that a WAV streamed with useCache plays again after the
 * server is gone.
 */
package com.zalsatec.AVPro.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.media3.exoplayer.offline.Download;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * Width and height of each variant, in index order.
     */
    private static final int[][] VARIANTS = { { 320, 180 }, { 640, 360 }, { 1280, 720 } };

    /**
     * The body served for each request path. A missing path gets a 404.
     */
    private final Map<String, byte[]> m_Files = new HashMap<>();
    /**
     * Records each path requested. It is a concurrent set because the server's threads add to it
     * while the test reads.
     */
    private final Set<String> m_Requested = ConcurrentHashMap.newKeySet();
    private HttpServer m_Server;
    private String m_BaseUrl;
    private Context m_Context;

    @Before
    public void SetUp() throws Exception
    {
        StringBuilder multivariant = new StringBuilder("#EXTM3U\n");
        for (int v = 0; v < VARIANTS.length; v++) {
            // Bandwidth rises with the index: 100000, 200000 and 300000.
            multivariant.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(100000 * (v + 1)).append(",CODECS=\"avc1.42c01e\",RESOLUTION=")
                    .append(VARIANTS[v][0]).append('x').append(VARIANTS[v][1]).append("\nv").append(v).append(".m3u8\n");
            // Each variant playlist lists two 1-second segments, each of 188 zero bytes.
            m_Files.put("/v" + v + ".m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\nv" + v + "s0.ts\n#EXTINF:1.0,\nv" + v + "s1.ts\n#EXT-X-ENDLIST\n").getBytes());
            m_Files.put("/v" + v + "s0.ts", new byte[188]);
            m_Files.put("/v" + v + "s1.ts", new byte[188]);
        }
        m_Files.put("/main.m3u8", multivariant.toString().getBytes());
        m_Files.put("/clip.wav", TestMedia.Wav());

        // Port 0 lets the system pick a free port. The actual port is read back below.
        m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_Server.createContext("/", exchange -> {
            m_Requested.add(exchange.getRequestURI().getPath());
            byte[] body = m_Files.get(exchange.getRequestURI().getPath());
            // For a missing file, -1 as the length sends the 404 with no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        m_Server.start();
        m_BaseUrl = "http://127.0.0.1:" + m_Server.getAddress().getPort();

        m_Context = RuntimeEnvironment.getApplication();
        TestMedia.ValidateNetwork(m_Context);
    }

    @After
    public void TearDown()
    {
        // Stops the server without waiting, so each test starts a new one.
        m_Server.stop(0);
    }

    @Test
    public void DownloadKeepsTheVariantsWithinTheLimitsOrFallsBackToTheLast() throws Exception
    {
        Player_ExoPlayer player = new Player_ExoPlayer(m_Context);
        // Only the maximum width of 700 and maximum height of 400 are set. 320x180 and 640x360 fit
        // and 1280x720 does not, so two stream keys result and v2 is never fetched.
        player.AddMediaToCache(m_BaseUrl + "/main.m3u8", 0, 0, 0, 0, 700, 400);
        Download download = TestMedia.AwaitDownload("/main.m3u8");
        assertEquals(Download.STATE_COMPLETED, download.state);
        assertEquals(2, download.request.streamKeys.size());
        assertTrue(m_Requested.contains("/v0s1.ts") && m_Requested.contains("/v1s1.ts"));
        assertFalse(m_Requested.contains("/v2s0.ts"));

        // The same multivariant playlist under a new path, so the download is separate from the
        // first.
        m_Files.put("/other.m3u8", m_Files.get("/main.m3u8"));
        // A minimum of 2000 by 2000 excludes every variant. The download falls back to the last
        // one, at index 2.
        player.AddMediaToCache(m_BaseUrl + "/other.m3u8", 0, 2000, 2000, 0, 0, 0);
        download = TestMedia.AwaitDownload("/other.m3u8");
        assertEquals(Download.STATE_COMPLETED, download.state);
        assertEquals(1, download.request.streamKeys.size());
        assertEquals(2, download.request.streamKeys.get(0).streamIndex);
        assertTrue(m_Requested.contains("/v2s1.ts"));
    }

    @Test
    public void StreamedFilePlaysAgainFromTheCacheWithTheServerGone()
    {
        Player_ExoPlayer player = new Player_ExoPlayer(m_Context);
        // audioSubsystem 1 turns on capture, so AssertCapturedWav can poll the decoded audio.
        player.Initialise(1, 0, 0, false, false);
        // An http URL with useCache true goes through the CacheDataSourceFactory, which fills the
        // shared SimpleCache.
        player.OpenVideoFromFile(m_BaseUrl + "/clip.wav", 0, null, null, true);
        player.Play();
        TestMedia.AssertCapturedWav(player, TestMedia.PlayToEnd(player));
        // Closing sets m_Closed, so the next open rebuilds the player with the same options.
        player.CloseVideo();
        // With the server stopped, the second playback can only be served from the cache.
        m_Server.stop(0);

        player.OpenVideoFromFile(m_BaseUrl + "/clip.wav", 0, null, null, true);
        player.Play();
        TestMedia.AssertCapturedWav(player, TestMedia.PlayToEnd(player));
    }
}
