/*
 * Holds a player and the five creation options so that CreateExoPlayer can run later as a
 * Runnable. Initialise posts one to the player's main-looper Handler, so the ExoPlayer is built on
 * that thread.
 */
package com.zalsatec.AVPro.Video;

public final class CreateExoPlayerRunnable implements Runnable
{
    public final Player_ExoPlayer m_Player;
    public final int m_Audio360Channels;
    public final int m_Audio360LatencyMS;
    public final boolean m_ForceEnableMediaCodecAsynchronousQueueing;
    public final boolean m_PreferSoftwareDecoder;
    public final int m_AudioSubsystem;

    public final void run()
    {
        // The fields go to CreateExoPlayer in the same order as the constructor's parameters,
        // which is not the order the fields are declared in.
        m_Player.CreateExoPlayer(m_AudioSubsystem, m_Audio360Channels, m_Audio360LatencyMS, m_PreferSoftwareDecoder, m_ForceEnableMediaCodecAsynchronousQueueing);
    }

    public CreateExoPlayerRunnable(Player_ExoPlayer player, int audioSubsystem, int audio360Channels, int audio360LatencyMS, boolean preferSoftwareDecoder, boolean forceEnableMediaCodecAsynchronousQueueing)
    {
        m_Player = player;
        m_AudioSubsystem = audioSubsystem;
        m_Audio360Channels = audio360Channels;
        m_Audio360LatencyMS = audio360LatencyMS;
        m_PreferSoftwareDecoder = preferSoftwareDecoder;
        m_ForceEnableMediaCodecAsynchronousQueueing = forceEnableMediaCodecAsynchronousQueueing;
    }
}
