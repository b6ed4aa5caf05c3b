package com.zalsatec.AVPro.Video;

/**
 * Same captured CreateExoPlayer call as CreateExoPlayerRunnable, kept as its own class so it can be
 * posted from another call site. Both must pass the arguments in the same order.
 */
public final class RecreateExoPlayerRunnable implements Runnable
{
    /**
     * The fields are final, so a posted recreate keeps the options it was given.
     */
    public final Player_ExoPlayer m_Player;
    public final int m_Audio360Channels;
    public final int m_Audio360LatencyMS;
    public final boolean m_ForceEnableMediaCodecAsynchronousQueueing;
    public final boolean m_PreferSoftwareDecoder;
    public final int m_AudioSubsystem;

    public final void run()
    {
        // The values are passed in constructor order, which matches CreateExoPlayer's parameters.
        m_Player.CreateExoPlayer(m_AudioSubsystem, m_Audio360Channels, m_Audio360LatencyMS, m_PreferSoftwareDecoder, m_ForceEnableMediaCodecAsynchronousQueueing);
    }

    /**
     * Only stores the arguments; the player is created when run() executes.
     */
    public RecreateExoPlayerRunnable(Player_ExoPlayer player, int audioSubsystem, int audio360Channels, int audio360LatencyMS, boolean preferSoftwareDecoder, boolean forceEnableMediaCodecAsynchronousQueueing)
    {
        m_Player = player;
        m_AudioSubsystem = audioSubsystem;
        m_Audio360Channels = audio360Channels;
        m_Audio360LatencyMS = audio360LatencyMS;
        m_PreferSoftwareDecoder = preferSoftwareDecoder;
        m_ForceEnableMediaCodecAsynchronousQueueing = forceEnableMediaCodecAsynchronousQueueing;
    }
}
