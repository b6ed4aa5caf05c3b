/*
 * Supplies the same stored DrmSessionManager for every media item, whatever the item is. It
 * returns null until the public field is assigned.
 */
package com.zalsatec.AVPro.Video;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;

public class AVProDrmSessionManagerProvider implements DrmSessionManagerProvider {

    /**
     * Public so that owning code can set or swap the manager. Each later get call returns the
     * value current at that moment.
     */
    public DrmSessionManager m_DrmSessionManager;

    public AVProDrmSessionManagerProvider()
    {
        m_DrmSessionManager = null;
    }

    @Override
    public DrmSessionManager get(MediaItem mediaItem) {
        AVPLog.Debug("AVProDrmSessionManagerProvider::get : m_DrmSessionManager = \"{0}\"", m_DrmSessionManager);
        return m_DrmSessionManager;
    }

}
