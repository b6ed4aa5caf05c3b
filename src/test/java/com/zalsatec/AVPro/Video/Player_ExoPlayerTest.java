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
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Player_ExoPlayerTest
{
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
        Files.write(m_File.toPath(), TestMedia.HeaderAndWav());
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
        m_Player.CloseVideo();
        m_Player.OpenVideoFromFile(m_File.getPath(), 100, null, null, false);
        m_Player.Play();
        TestMedia.AssertCapturedWav(m_Player, TestMedia.PlayToEnd(m_Player));
    }
}
