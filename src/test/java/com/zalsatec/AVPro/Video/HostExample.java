/*
 * Drives a Player_ExoPlayer the way a host would, with all inputs taken from system properties.
 * The network is marked validated before anything is queued. A URL can optionally be cached
 * through AddMediaToCache, and the test then waits until its download ends. Media is then opened,
 * with an optional byte offset and keys, and played while the main looper is pumped until playback
 * ends or fails. Finally the player state, error, duration, tracks and captured audio are printed.
 * If no media property is given, the test stops after the cache step.
 */
package com.zalsatec.AVPro.Video;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.offline.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Stands in for the engine, which is not on this machine: makes the calls that the engine makes
 * on Player_ExoPlayer and prints what comes back. Robolectric stands in for the Android device.
 * Run: mvn -q test -Dtest=HostExample -Dmedia=PATH_OR_URL [-Doffset=N] [-DaesKey=BASE64]
 * [-DclearKey=JSON] [-DuseCache=true] [-Dcache=URL -Dlimits=minBitRate,minHeight,minWidth,maxBitRate,maxWidth,maxHeight]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
    @Test
    public void Run() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.ValidateNetwork(context);
        Player_ExoPlayer player = new Player_ExoPlayer(context);
        player.Initialise(1, 0, 0, false, false);

        String cache = System.getProperty("cache");
        if (cache != null) {
            // Needs six comma-separated numbers, all zero by default. For example
            // "0,480,0,5e6,1920,1080" gives minHeight 480, maxBitRate 5e6, maxWidth 1920 and
            // maxHeight 1080, with the integer fields cast from double.
            double[] limits = Arrays.stream(System.getProperty("limits", "0,0,0,0,0,0").split(",")).mapToDouble(Double::parseDouble).toArray();
            player.AddMediaToCache(cache, limits[0], (int) limits[1], (int) limits[2], limits[3], (int) limits[4], (int) limits[5]);
            // The download is looked up by the URL's path, not the whole URL. The result is null
            // if nothing is found within the wait.
            Download download = TestMedia.AwaitDownload(Uri.parse(cache).getPath());
            // Prints the numeric state beside the completed and failed constants so the number can
            // be read.
            System.out.println("download state: " + (download != null ? download.state : "none") + " (" + Download.STATE_COMPLETED + " completed, " + Download.STATE_FAILED + " failed)");
            if (download != null) {
                System.out.println("download bytes: " + download.getBytesDownloaded());
                System.out.println("download stream keys: " + download.request.streamKeys);
            }
        }

        String media = System.getProperty("media");
        if (media == null) {
            return;
        }
        // Offset defaults to 0. Absent keys are passed as null, and an absent useCache parses as
        // false.
        player.OpenVideoFromFile(media, Long.parseLong(System.getProperty("offset", "0")), System.getProperty("aesKey"), System.getProperty("clearKey"), Boolean.parseBoolean(System.getProperty("useCache")));
        player.Play();
        float[] captured = TestMedia.PlayToEnd(player);

        // Reads the package-visible ExoPlayer field directly, since this test shares the player's
        // package.
        ExoPlayer exoPlayer = player.m_ExoPlayer;
        System.out.println("playback state: " + exoPlayer.getPlaybackState() + " (4 ended)");
        // Prints the error code name and its cause, or "none".
        System.out.println("error: " + (exoPlayer.getPlayerError() != null ? exoPlayer.getPlayerError().getErrorCodeName() + " " + exoPlayer.getPlayerError().getCause() : "none"));
        System.out.println("duration ms: " + exoPlayer.getDuration());
        for (Tracks.Group group : exoPlayer.getCurrentTracks().getGroups()) {
            for (int i = 0; i < group.length; i++) {
                System.out.println("track: " + Format.toLogString(group.getTrackFormat(i)) + (group.isTrackSelected(i) ? " (selected)" : " (not selected)"));
            }
        }
        // Shows only the first eight floats, or fewer if less audio was captured.
        System.out.println("captured floats: " + captured.length + " first: " + Arrays.toString(Arrays.copyOf(captured, Math.min(8, captured.length))));
    }
}
