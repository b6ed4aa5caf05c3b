/*
 * Creates the key-rewriting playlist parsers the HLS source asks for, giving each one the same
 * key. One creation method parses without context, and the other parses media playlists within
 * their multivariant playlist and, for a refresh, the previous media playlist. Each call logs its
 * use and returns a new parser.
 */
package com.zalsatec.AVPro.Video;

import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

public class AESHlsPlaylistParserFactory implements HlsPlaylistParserFactory {

    private final String m_Key;

    public AESHlsPlaylistParserFactory(String _key) {
        m_Key = _key;
    }

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser() {
        Log.i("AVProVideo", "AESHlsPlaylistParserFactory : createPlaylistParser CALLED");
        // No multivariant context is given, so the wrapped parser is built without one.
        return new AESHlsPlaylistParser(m_Key);
    }

    /**
     * Media playlists of a multivariant stream, and live refreshes, are parsed here; they get the
     * key too, in their multivariant context.
     */
    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(HlsMultivariantPlaylist hlsMultivariantPlaylist, @Nullable HlsMediaPlaylist hlsMediaPlaylist) {
        Log.i("AVProVideo", "AESHlsPlaylistParserFactory : createPlaylistParser(HlsMultivariantPlaylist, @Nullable HlsMediaPlaylist) CALLED");
        return new AESHlsPlaylistParser(m_Key, hlsMultivariantPlaylist, hlsMediaPlaylist);
    }
}
