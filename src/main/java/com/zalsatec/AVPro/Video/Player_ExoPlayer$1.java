package com.zalsatec.AVPro.Video;

/**
 * Runnable that captures the player-creation options so that CreateExoPlayer can run later, on
 * whatever thread or handler it is posted to, with the values fixed at capture time.
 */
public final class Player_ExoPlayer$1 implements Runnable
{
    public final Player_ExoPlayer this$0;
    public final int val$audio360Channels;
    public final int val$audio360LatencyMS;
    public final boolean val$forceEnableMediaCodecAsynchronousQueueing;
    public final boolean val$preferSoftwareDecoder;
    public final int val$audioSubsystem;

    public final void run()
    {
        this$0.CreateExoPlayer(val$audioSubsystem, val$audio360Channels, val$audio360LatencyMS, val$preferSoftwareDecoder, val$forceEnableMediaCodecAsynchronousQueueing);
    }

    /**
     * Only stores the arguments; nothing is created until run() is called.
     */
    public Player_ExoPlayer$1(Player_ExoPlayer player, int audioSubsystem, int audio360Channels, int audio360LatencyMS, boolean preferSoftwareDecoder, boolean forceEnableMediaCodecAsynchronousQueueing)
    {
        this$0 = player;
        val$audioSubsystem = audioSubsystem;
        val$audio360Channels = audio360Channels;
        val$audio360LatencyMS = audio360LatencyMS;
        val$preferSoftwareDecoder = preferSoftwareDecoder;
        val$forceEnableMediaCodecAsynchronousQueueing = forceEnableMediaCodecAsynchronousQueueing;
    }
}
