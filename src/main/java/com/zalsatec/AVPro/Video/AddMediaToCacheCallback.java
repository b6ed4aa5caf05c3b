/*
 * Queues media for download into the cache after a DownloadHelper has been prepared with this
 * callback. On success, onPrepared replaces each period's default track selections with explicit
 * overrides, filtering video tracks by the stored bitrate and resolution bounds and keeping every
 * track of other renderers. It then builds a DownloadRequest keyed by the URI path, hands it to
 * the download manager shared through Player_ExoPlayer, and releases the helper. On failure,
 * onPrepareError logs the error and releases the helper without queuing anything.
 */
package com.zalsatec.AVPro.Video;

import android.net.Uri;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.ArrayList;

public final class AddMediaToCacheCallback implements DownloadHelper.Callback
{
    /**
     * Used here only to log the prepared helper's state before tracks are chosen.
     */
    public final Player_ExoPlayer m_Player;
    public final Uri m_Uri;
    /**
     * This and the next two fields are upper bounds; a value of zero or below turns that
     * particular bound off, as the maximum check in onPrepared shows.
     */
    public final double m_MaximumRequiredBitRate;
    public final int m_MaximumRequiredResolutionHeight;
    public final int m_MaximumRequiredResolutionWidth;
    /**
     * This and the next two fields are lower bounds with no off value: a track passes only if its
     * bitrate, height and width are each at least these.
     */
    public final double m_MinimumRequiredBitRate;
    public final int m_MinimumRequiredResolutionHeight;
    public final int m_MinimumRequiredResolutionWidth;
    /**
     * Passed unchanged with every override added to the helper.
     */
    public final DefaultTrackSelector.Parameters m_TrackSelectorParameters;

    /**
     * Preparation failed, so no request is built; releasing here is the helper's only cleanup on
     * this path.
     */
    public final void onPrepareError(DownloadHelper downloadHelper, IOException exception)
    {
        Log.e("AVProVideo", "Error whilst preparing to cache video : " + exception.getMessage());
        downloadHelper.release();
    }

    public final void onPrepared(DownloadHelper downloadHelper, boolean tracksInfoAvailable)
    {
        // Logs under the URI path, the same string later used as the download id.
        m_Player.LogDownloadHelper(downloadHelper, m_Uri.getPath());
        // Default selections are cleared for every period, so only the overrides added below
        // decide what is cached. Without tracks info (progressive media) every track call throws,
        // so the whole media is requested.
        for (int i = 0; tracksInfoAvailable && i < downloadHelper.getPeriodCount(); i++)
        {
            downloadHelper.clearTrackSelections(i);
            // Track groups and renderer types are read per period, so the filtering is repeated
            // for every period.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = downloadHelper.getMappedTrackInfo(i);
            for (int j = 0; j < mappedTrackInfo.getRendererCount(); j++)
            {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(j);
                int rendererType = mappedTrackInfo.getRendererType(j);
                ArrayList<DefaultTrackSelector.SelectionOverride> selectionOverrides = new ArrayList<>();
                // Video renderers are filtered by bitrate and resolution limits. Every other
                // renderer type keeps all of its tracks.
                if (rendererType == C.TRACK_TYPE_VIDEO)
                {
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++)
                    {
                        int lastTrackIndex = -1;
                        ArrayList<Integer> trackIndices = new ArrayList<>();
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        // The increment stores the index just handled, so after the loop
                        // lastTrackIndex equals trackGroup.length - 1, or stays -1 for an empty
                        // group.
                        for (int trackIndex = 0; trackIndex < trackGroup.length; lastTrackIndex = trackIndex++)
                        {
                            Format format = trackGroup.getFormat(trackIndex);
                            // Example: with minimums of 1000000 bps and 640x360, a 1280x720 track
                            // at 2500000 bps passes, and a 426x240 track fails on width and
                            // height.
                            boolean meetsMinimum = format.bitrate >= m_MinimumRequiredBitRate && format.height >= m_MinimumRequiredResolutionHeight && format.width >= m_MinimumRequiredResolutionWidth;
                            // Example: with a 3000000 maximum bitrate and both maximum dimensions
                            // at 0, that 2500000 bps track passes, because the zero dimension
                            // limits are ignored.
                            boolean meetsMaximum = (format.bitrate <= m_MaximumRequiredBitRate || m_MaximumRequiredBitRate <= 0) && (format.width <= m_MaximumRequiredResolutionWidth || m_MaximumRequiredResolutionWidth <= 0) && (format.height <= m_MaximumRequiredResolutionHeight || m_MaximumRequiredResolutionHeight <= 0);
                            // A track whose width and height are both negative, as Format.NO_VALUE
                            // reports when unknown, is kept whatever the bounds are.
                            if (meetsMinimum && meetsMaximum || format.width < 0 && format.height < 0)
                            {
                                AVPLog.Debug("Adding video track (rendererType = " + rendererType + " | rendererIndex = " + j + "): bitrate = " + format.bitrate + " | resolution = " + format.width + "x" + format.height);
                                trackIndices.add(trackIndex);
                            }
                        }

                        // No track met the limits: fall back to the last track of the group
                        if (trackIndices.size() == 0 && lastTrackIndex > -1)
                        {
                            trackIndices.add(lastTrackIndex);
                        }
                        if (trackIndices.size() > 0)
                        {
                            // One override per group, listing the chosen track indices within that
                            // group.
                            selectionOverrides.add(new DefaultTrackSelector.SelectionOverride(groupIndex, Ints.toArray(trackIndices)));
                        }
                    }

                    if (selectionOverrides.size() > 0)
                    {
                        downloadHelper.addTrackSelectionForSingleRenderer(i, j, m_TrackSelectorParameters, selectionOverrides);
                    }
                } else
                {
                    // Non-video groups are copied whole, so audio and text tracks are all cached
                    // alongside the filtered video.
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++)
                    {
                        ArrayList<Integer> trackIndices = new ArrayList<>();
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++)
                        {
                            AVPLog.Debug("Adding (rendererType = " + rendererType + " | rendererIndex = " + j + ") periodIndex = " + i + " | groupIndex = " + groupIndex + " | trackIndex = " + trackIndex + " | format = " + trackGroup.getFormat(trackIndex));
                            trackIndices.add(trackIndex);
                        }

                        if (trackIndices.size() > 0)
                        {
                            selectionOverrides.add(new DefaultTrackSelector.SelectionOverride(groupIndex, Ints.toArray(trackIndices)));
                        }
                    }

                }
                if (selectionOverrides.size() > 0)
                {
                    downloadHelper.addTrackSelectionForSingleRenderer(i, j, m_TrackSelectorParameters, selectionOverrides);
                }
            }

        }

        // The id is the URI path, so another URI with the same path maps to the same download id;
        // no custom data is attached.
        DownloadRequest downloadRequest = downloadHelper.getDownloadRequest(m_Uri.getPath(), null);
        AVPLog.Debug("downloadRequest streamKeys = " + downloadRequest.streamKeys);
        // The manager is static, so requests from every player go into one shared queue.
        Player_ExoPlayer.s_DownloadManager.addDownload(downloadRequest);
        // Released only after the request is built, since getDownloadRequest needs the prepared
        // helper.
        downloadHelper.release();
    }

    /**
     * Minimums take height before width while maximums take width before height, so callers must
     * pass arguments in exactly this order.
     */
    public AddMediaToCacheCallback(Player_ExoPlayer player, Uri uri, double minimumRequiredBitRate, int minimumRequiredResolutionHeight, int minimumRequiredResolutionWidth, double maximumRequiredBitRate, 
            int maximumRequiredResolutionWidth, int maximumRequiredResolutionHeight, DefaultTrackSelector.Parameters trackSelectorParameters)
    {
        m_Player = player;
        m_Uri = uri;
        m_MinimumRequiredBitRate = minimumRequiredBitRate;
        m_MinimumRequiredResolutionHeight = minimumRequiredResolutionHeight;
        m_MinimumRequiredResolutionWidth = minimumRequiredResolutionWidth;
        m_MaximumRequiredBitRate = maximumRequiredBitRate;
        m_MaximumRequiredResolutionWidth = maximumRequiredResolutionWidth;
        m_MaximumRequiredResolutionHeight = maximumRequiredResolutionHeight;
        m_TrackSelectorParameters = trackSelectorParameters;
    }
}
