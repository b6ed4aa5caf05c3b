package com.zalsatec.AVPro.Video;

import android.net.Uri;
import android.util.Log;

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

/**
 * DownloadHelper callback that, once the media is prepared, picks which tracks to cache and queues
 * a download request with the shared download manager.
 */
public final class AddMediaToCacheCallback implements DownloadHelper.Callback
{
    public final Player_ExoPlayer m_Player;
    public final Uri m_Uri;
    public final double m_MaximumRequiredBitRate;
    public final int m_MaximumRequiredResolutionHeight;
    public final int m_MaximumRequiredResolutionWidth;
    public final double m_MinimumRequiredBitRate;
    public final int m_MinimumRequiredResolutionHeight;
    public final int m_MinimumRequiredResolutionWidth;
    public final DefaultTrackSelector.Parameters m_TrackSelectorParameters;

    /**
     * The helper is released on failure as well, so it is not left holding resources when no
     * download is queued.
     */
    public final void onPrepareError(DownloadHelper downloadHelper, IOException exception)
    {
        Log.e("AVProVideo", (new StringBuilder()).append("Error whilst preparing to cache video : ").append(exception.getMessage()).toString());
        downloadHelper.release();
    }

    public final void onPrepared(DownloadHelper downloadHelper, boolean tracksInfoAvailable)
    {
        m_Player.LogDownloadHelper(downloadHelper, m_Uri.getPath());
        // Default selections are cleared for every period, so only the overrides added below
        // decide what is cached. Without tracks info (progressive media) every track call throws,
        // so the whole media is requested.
        for (int i = 0; tracksInfoAvailable && i < downloadHelper.getPeriodCount(); i++)
        {
            downloadHelper.clearTrackSelections(i);
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = downloadHelper.getMappedTrackInfo(i);
            for (int j = 0; j < mappedTrackInfo.getRendererCount(); j++)
            {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(j);
                int rendererType = mappedTrackInfo.getRendererType(j);
                ArrayList selectionOverrides = new ArrayList();
                // Renderer type 2 is filtered by bitrate and resolution limits. Every other
                // renderer type keeps all of its tracks.
                if (rendererType == 2)
                {
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++)
                    {
                        int lastTrackIndex = -1;
                        ArrayList trackIndices = new ArrayList();
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        // lastTrackIndex ends as the group's final index, or stays -1 for an empty
                        // group.
                        for (int trackIndex = 0; trackIndex < trackGroup.length; lastTrackIndex = trackIndex++)
                        {
                            mappedTrackInfo.getTrackSupport(j, groupIndex, trackIndex);
                            Format format = trackGroup.getFormat(trackIndex);
                            boolean meetsMinimum;
                            boolean meetsMaximum;
                            // Minimum limits are always applied. A minimum of 0 lets every track
                            // through on that measure.
                            if ((double)format.bitrate >= m_MinimumRequiredBitRate && format.height >= m_MinimumRequiredResolutionHeight && format.width >= m_MinimumRequiredResolutionWidth)
                            {
                                meetsMinimum = true;
                            } else
                            {
                                meetsMinimum = false;
                            }
                            // A maximum of zero or less means that limit is unbounded. For
                            // example, a max height of 0 accepts a 2160-line track, while a max
                            // height of 1080 rejects it.
                            if (((double)format.bitrate <= m_MaximumRequiredBitRate || m_MaximumRequiredBitRate <= 0.0D) && (format.width <= m_MaximumRequiredResolutionWidth || m_MaximumRequiredResolutionWidth <= 0) && (format.height <= m_MaximumRequiredResolutionHeight || m_MaximumRequiredResolutionHeight <= 0))
                            {
                                meetsMaximum = true;
                            } else
                            {
                                meetsMaximum = false;
                            }
                            // Tracks with negative width and height, which have no resolution to
                            // test, are kept whatever the limits are.
                            if (meetsMinimum && meetsMaximum || format.width < 0 && format.height < 0)
                            {
                                AVPLog.Debug((new StringBuilder()).append("Adding video track (rendererType = ").append(rendererType).append(" | rendererIndex = ").append(j).append("): bitrate = ").append(format.bitrate).append(" | resolution = ").append(format.width).append("x").append(format.height).toString());
                                trackIndices.add(Integer.valueOf(trackIndex));
                            }
                        }

                        // No track met the limits: fall back to the last track of the group
                        if (trackIndices.size() == 0 && lastTrackIndex > -1)
                        {
                            trackIndices.add(Integer.valueOf(lastTrackIndex));
                        }
                        // A group with no tracks adds no override.
                        if (trackIndices.size() > 0)
                        {
                            selectionOverrides.add(new DefaultTrackSelector.SelectionOverride(groupIndex, Ints.toArray(trackIndices)));
                        }
                    }

                    // The override for this renderer is added here, and the check after the
                    // if/else adds the same list again. Changing one without the other alters how
                    // many times it is added.
                    if (selectionOverrides.size() > 0)
                    {
                        downloadHelper.addTrackSelectionForSingleRenderer(i, j, m_TrackSelectorParameters, selectionOverrides);
                    }
                } else
                {
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++)
                    {
                        ArrayList trackIndices = new ArrayList();
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++)
                        {
                            AVPLog.Debug((new StringBuilder()).append("Adding (rendererType = ").append(rendererType).append(" | rendererIndex = ").append(j).append(") periodIndex = ").append(i).append(" | groupIndex = ").append(groupIndex).append(" | trackIndex = ").append(trackIndex).append(" | format = ").append(trackGroup.getFormat(trackIndex).toString()).toString());
                            trackIndices.add(Integer.valueOf(trackIndex));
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

        // The download is keyed by the URI path, so the same path maps to the same download entry.
        DownloadRequest downloadRequest = downloadHelper.getDownloadRequest(m_Uri.getPath(), null);
        AVPLog.Debug((new StringBuilder()).append("downloadRequest streamKeys = ").append(downloadRequest.streamKeys).toString());
        // The request is queued on the static download manager shared by all players. The helper
        // is released only after getDownloadRequest has read its selections.
        Player_ExoPlayer.s_DownloadManager.addDownload(downloadRequest);
        downloadHelper.release();
    }

    /**
     * The order of the parameters differs from the order of the fields. The maximum width comes
     * before the maximum height, while the minimum height comes before the minimum width, so
     * callers must match this exactly.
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
