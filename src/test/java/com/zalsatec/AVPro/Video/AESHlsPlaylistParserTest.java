/*
 * Plays AES-encrypted HLS media from a temporary folder through Player_ExoPlayer with different
 * host keys. It also checks that AESHlsPlaylistParser sets a data: key URI on every segment, part,
 * trailing part and shared init segment.
 */
package com.zalsatec.AVPro.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class AESHlsPlaylistParserTest
{
    /**
     * 16 bytes, the size of an AES-128 key.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    private static final String BASE64_KEY = Base64.getEncoder().encodeToString(KEY);

    @Rule public TemporaryFolder m_Folder = new TemporaryFolder();

    private Player_ExoPlayer m_Player;

    @Before
    public void SetUp() throws Exception
    {
        // Writes the test media to the temporary folder before each test, so every test runs
        // against a fresh folder.
        TestMedia.WriteAesHls(m_Folder.getRoot(), KEY);
        m_Player = new Player_ExoPlayer(RuntimeEnvironment.getApplication());
        // audioSubsystem 0 builds the player without audio capture.
        m_Player.Initialise(0, 0, 0, false, false);
    }

    private void AssertPlays(String playlist, String key, boolean plays)
    {
        // The absolute path ends in .m3u8, so the HLS branch loads it through DefaultDataSource.
        // No ClearKey response or cache is used.
        m_Player.OpenVideoFromFile(m_Folder.getRoot() + "/" + playlist, 0, key, null, false);
        m_Player.Play();
        TestMedia.PlayToEnd(m_Player);
        if (plays) {
            assertNull(m_Player.m_ExoPlayer.getPlayerError());
            assertEquals(Player.STATE_ENDED, m_Player.m_ExoPlayer.getPlaybackState());
            assertTrue(m_Player.m_ExoPlayer.getCurrentTracks().containsType(C.TRACK_TYPE_AUDIO));
        } else {
            assertNotNull(m_Player.m_ExoPlayer.getPlayerError());
        }
        // CloseVideo sets m_Closed, so the next AssertPlays call rebuilds the player before it
        // opens.
        m_Player.CloseVideo();
    }

    @Test
    public void MediaPlaylistPlaysWithTheHostsKeyOnly()
    {
        AssertPlays("media.m3u8", BASE64_KEY, true);
        // A key of the right length but the wrong value must end with a player error.
        AssertPlays("media.m3u8", Base64.getEncoder().encodeToString("fedcba9876543210".getBytes()), false);
        // With no key, the default playlist parser is used, and playback must also fail.
        AssertPlays("media.m3u8", null, false);
    }

    @Test
    public void MultivariantPlaylistPlaysWithTheHostsKey()
    {
        // The key must also reach the variant playlist that the multivariant playlist points to.
        AssertPlays("main.m3u8", BASE64_KEY, true);
    }

    @Test
    public void SegmentsPartsAndTrailingPartsTakeTheKeyUri() throws Exception
    {
        // Two full segments share one map, and segment s1 has one part. The part s2p0 comes after
        // the last segment, so it becomes a trailing part.
        String playlist = "#EXTM3U\n#EXT-X-VERSION:6\n#EXT-X-TARGETDURATION:4\n#EXT-X-PART-INF:PART-TARGET=1.0\n"
                + "#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:4.0,\ns0.mp4\n"
                + "#EXT-X-PART:DURATION=1.0,URI=\"s1p0.mp4\"\n#EXTINF:4.0,\ns1.mp4\n"
                + "#EXT-X-PART:DURATION=1.0,URI=\"s2p0.mp4\"\n";
        // Used only as the base for resolving relative URIs. Nothing is fetched.
        Uri uri = Uri.parse("http://127.0.0.1/media.m3u8");

        HlsMediaPlaylist parsed = (HlsMediaPlaylist) new AESHlsPlaylistParser(null).parse(uri, new ByteArrayInputStream(playlist.getBytes()));
        // A null key leaves the parsed segments without a key URI.
        assertNull(parsed.segments.get(0).fullSegmentEncryptionKeyUri);

        HlsMediaPlaylist keyed = (HlsMediaPlaylist) new AESHlsPlaylistParser(BASE64_KEY).parse(uri, new ByteArrayInputStream(playlist.getBytes()));
        // The key URI the parser is expected to write: the base64 key inside a data: URI.
        String keyUri = "data:application/octet-stream;base64," + BASE64_KEY;
        HlsMediaPlaylist.Segment first = keyed.segments.get(0);
        HlsMediaPlaylist.Segment second = keyed.segments.get(1);
        assertEquals(keyUri, first.fullSegmentEncryptionKeyUri);
        assertEquals(keyUri, second.fullSegmentEncryptionKeyUri);
        assertEquals(keyUri, second.parts.get(0).fullSegmentEncryptionKeyUri);
        assertEquals(keyUri, keyed.trailingParts.get(0).fullSegmentEncryptionKeyUri);
        // One rebuilt init segment for the one original that both segments share.
        assertEquals(keyUri, first.initializationSegment.fullSegmentEncryptionKeyUri);
        // The same object must come back each time, not just equal values.
        assertSame(first.initializationSegment, second.initializationSegment);
        assertSame(first.initializationSegment, keyed.trailingParts.get(0).initializationSegment);
    }
}
