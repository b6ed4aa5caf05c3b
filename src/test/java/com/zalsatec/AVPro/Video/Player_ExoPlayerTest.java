/*
 * Checks that Player_ExoPlayer can play a WAV stored behind a 100-byte header, skipping it with
 * offset 100. The WAV is read from a plain file, an asset name and a deflated zip entry addressed
 * by a jar:file URL. The captured audio must match the samples exactly. The tests also cover
 * reopening after CloseVideo and check that each missing source ends in a player error. SetUp
 * gives every test a fresh, initialised player and a freshly written file.
 */
package com.zalsatec.AVPro.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class Player_ExoPlayerTest
{
    /**
     * The rule deletes the temporary files after each test.
     */
    @Rule public TemporaryFolder m_Folder = new TemporaryFolder();

    private Player_ExoPlayer m_Player;
    private File m_File;

    @Before
    public void SetUp() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        m_Player = new Player_ExoPlayer(context);
        m_Player.Initialise(1, 0, 0, false, false);
        m_File = m_Folder.newFile("clip.wav");
        // The file holds the header followed by the WAV, so opening it needs offset 100 to reach
        // the RIFF data.
        Files.write(m_File.toPath(), TestMedia.HeaderAndWav());
    }

    /** An APK-like zip whose deflated entry assets/clip.wav holds the WAV behind its header. */
    private File Zip() throws Exception
    {
        File zip = m_Folder.newFile("base.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // ZipOutputStream deflates entries by default, so the player must read a compressed
            // entry and still skip the header inside it.
            out.putNextEntry(new ZipEntry("assets/clip.wav"));
            out.write(TestMedia.HeaderAndWav());
        }
        return zip;
    }

    @Test
    public void CreatesPlayerThatCapturesFileAudioPastHeader()
    {
        m_Player.OpenVideoFromFile(m_File.getPath(), 100, null, null, false);
        m_Player.Play();
        TestMedia.AssertCapturedWav(m_Player, TestMedia.PlayToEnd(m_Player));
    }

    @Test
    public void ClosesAndOpensAgain()
    {
        m_Player.OpenVideoFromFile(m_File.getPath(), 100, null, null, false);
        m_Player.Play();
        TestMedia.PlayToEnd(m_Player);
        // The same player is reused after CloseVideo to show that a second open plays the whole
        // clip again.
        m_Player.CloseVideo();
        m_Player.OpenVideoFromFile(m_File.getPath(), 100, null, null, false);
        m_Player.Play();
        TestMedia.AssertCapturedWav(m_Player, TestMedia.PlayToEnd(m_Player));
    }

    @Test
    public void PlaysAssetPastHeader()
    {
        // A bare name is used, which points the player at the test assets' clip.wav holding the
        // same header and WAV.
        m_Player.OpenVideoFromFile("clip.wav", 100, null, null, false);
        m_Player.Play();
        TestMedia.AssertCapturedWav(m_Player, TestMedia.PlayToEnd(m_Player));
    }

    @Test
    public void PlaysDeflatedZipEntryPastHeader() throws Exception
    {
        m_Player.OpenVideoFromFile("jar:file://" + Zip().getPath() + "!/assets/clip.wav", 100, null, null, false);
        m_Player.Play();
        TestMedia.AssertCapturedWav(m_Player, TestMedia.PlayToEnd(m_Player));
    }

    @Test
    public void MissingFileAssetOrEntryEndsInError() throws Exception
    {
        // Covers a missing file, a missing asset and a missing zip entry in turn.
        String[] paths = { m_File.getPath() + ".missing", "missing.wav", "jar:file://" + Zip().getPath() + "!/assets/missing.wav" };
        for (String path : paths) {
            m_Player.OpenVideoFromFile(path, 100, null, null, false);
            m_Player.Play();
            TestMedia.PlayToEnd(m_Player);
            // Only requires that some error is set, and uses the path as the failure message.
            assertNotNull(path, m_Player.m_ExoPlayer.getPlayerError());
            // Closing before the next path makes each open start from a fresh player.
            m_Player.CloseVideo();
        }
    }
}
