/*
 * Wraps the media3 HLS playlist parser and, when a key is set, rewrites each parsed media playlist
 * so that every segment, part, trailing part and initialization segment gets a data URI carrying
 * m_Key as its full-segment key URI. Multivariant playlists, and media playlists parsed with a
 * null or empty key, are returned exactly as the wrapped parser produced them. All other playlist,
 * segment and part fields, including the IVs, are copied unchanged into new immutable objects.
 * SegmentFactory is created once per parse, so several segments that point to the same
 * initialization segment also point to one shared rebuilt copy.
 */
package com.zalsatec.AVPro.Video;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist.Part;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist.Segment;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class AESHlsPlaylistParser implements ParsingLoadable.Parser<HlsPlaylist> {

    /**
     * Maps each original initialization segment to its rebuilt copy through two parallel lists.
     * The copy for aOldSegments.get(i) is always aNewSegments.get(i), so both lists have to grow
     * together.
     */
    public static final class SegmentFactory {
        
        /**
         * Originals are matched by reference identity. They share an index with their copies in
         * aNewSegments.
         */
        public final ArrayList<Segment> aOldSegments = new ArrayList<>();
        public final ArrayList<Segment> aNewSegments = new ArrayList<>();

        /**
         * Returns segment's rebuilt copy, with key URI keyUri, creating and recording it the first
         * time it is seen. Lookup uses reference identity, not equals, and is linear in the number
         * of distinct init segments seen so far.
         */
        public final Segment GetSegment(Segment segment, String keyUri) {
            Segment newSegment = null;
            if (segment != null) {
                for (int i = 0; i < aOldSegments.size(); i++) {
                    Segment check = aOldSegments.get(i);
                    if (check != null && check == segment) {
                        newSegment = aNewSegments.get(i);
                        break;
                    }
                }
            }
            // Callers in parse pass only non-null segments, so a miss always has a segment to copy
            // here.
            if (newSegment == null) {
                // The copy keeps url, byte range and IV; keyUri becomes its full-segment key URI.
                newSegment = new Segment(segment.url, segment.byteRangeOffset, segment.byteRangeLength, keyUri, segment.encryptionIV);
                // Both adds happen together so that indexes in the two lists stay paired for later
                // lookups.
                aOldSegments.add(segment);
                aNewSegments.add(newSegment);
            }
            return newSegment;
        }
    }

    /**
     * The key is appended verbatim after ";base64," and is not encoded here. A null or empty key
     * turns the rewrite off.
     */
    private final String m_Key;
    private final HlsPlaylistParser m_HlsPlaylistParser;

    /**
     * Used for playlists parsed without a multivariant context.
     */
    public AESHlsPlaylistParser(String _key) {
        m_HlsPlaylistParser = new HlsPlaylistParser();
        m_Key = _key;
    }

    /**
     * Parses media playlists in the context of their multivariant playlist and, for a refresh, the
     * previous media playlist.
     */
    public AESHlsPlaylistParser(String _key, HlsMultivariantPlaylist multivariantPlaylist, @Nullable HlsMediaPlaylist previousMediaPlaylist) {
        m_HlsPlaylistParser = new HlsPlaylistParser(multivariantPlaylist, previousMediaPlaylist);
        m_Key = _key;
    }

    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        uri.getPath();

        HlsPlaylist result = m_HlsPlaylistParser != null ? m_HlsPlaylistParser.parse(uri, inputStream) : null;
        
        // Only media playlists hold segments and keys to rewrite. Any other playlist type falls
        // through to the final return.
        if(result instanceof HlsMediaPlaylist) {
            if (m_Key != null && !m_Key.isEmpty()) {

                // For a key K the URI is "data:application/octet-stream;base64,K". The same string
                // is used for every segment and part.
                String keyUri = "data:application/octet-stream;base64," + m_Key;

                HlsMediaPlaylist oldMediaPlaylist = ((HlsMediaPlaylist) result);

                final int oldNumSegments = oldMediaPlaylist.segments != null ? oldMediaPlaylist.segments.size() : 0;
                // With no segments the original list, which may be null, is reused. The loop below
                // then never runs, so nothing is added to it.
                final List<Segment> newSegments = oldNumSegments > 0 ? new ArrayList<>() : oldMediaPlaylist.segments;

                // One factory per parse means copies of initialization segments are shared only
                // within this playlist.
                final AESHlsPlaylistParser.SegmentFactory factory = new AESHlsPlaylistParser.SegmentFactory();

                for (int s = 0; s < oldNumSegments; s++) {

                    Segment oldSegment = oldMediaPlaylist.segments.get(s);
                    // Null entries are skipped, so the new list can be shorter than the original.
                    if (oldSegment != null) {
                        
                        Segment oldInitializationSegment = oldSegment.initializationSegment;
                        Segment newInitializationSegment = oldInitializationSegment != null ? factory.GetSegment(oldInitializationSegment, keyUri) : null;

                        final int oldNumParts = oldSegment.parts != null ? oldSegment.parts.size() : 0;
                        // Same reuse rule as for segments. An empty or null parts list is passed
                        // on as is.
                        final List<Part> newParts = 0 < oldNumParts ? new ArrayList<>() : oldSegment.parts;
                        
                        for (int p = 0; p < oldNumParts; p++) {
                            Part oldPart = oldSegment.parts.get(p);
                            if(oldPart != null) {
                                Segment oldPartInitializationSegment = oldPart.initializationSegment;
                                Segment newPartInitializationSegment = oldPartInitializationSegment != null ? factory.GetSegment(oldPartInitializationSegment, keyUri) : null;

                                // Every part field is kept except the initialization segment,
                                // which becomes the shared copy, and the key URI.
                                Part newPart = new Part(
                                        oldPart.url,
                                        newPartInitializationSegment,
                                        oldPart.durationUs,
                                        oldPart.relativeDiscontinuitySequence,
                                        oldPart.relativeStartTimeUs,
                                        oldPart.drmInitData,
                                        keyUri,
                                        oldPart.encryptionIV,
                                        oldPart.byteRangeOffset,
                                        oldPart.byteRangeLength,
                                        oldPart.hasGapTag,
                                        oldPart.isIndependent,
                                        oldPart.isPreload
                                );
                                newParts.add(newPart);
                            }
                        }

                        // The segment is rebuilt with the rewritten parts. Title, timing, DRM
                        // data, IV, byte range and gap flag are copied.
                        Segment newSegment = new Segment(
                                oldSegment.url,
                                newInitializationSegment,
                                oldSegment.title,
                                oldSegment.durationUs,
                                oldSegment.relativeDiscontinuitySequence,
                                oldSegment.relativeStartTimeUs,
                                oldSegment.drmInitData,
                                keyUri,
                                oldSegment.encryptionIV,
                                oldSegment.byteRangeOffset,
                                oldSegment.byteRangeLength,
                                oldSegment.hasGapTag,
                                newParts
                        );
                        newSegments.add(newSegment);
                    }
                }

                // same for trailing parts that are outside segments
                final int oldNumTrailingParts = oldMediaPlaylist.trailingParts != null ? oldMediaPlaylist.trailingParts.size() : 0;
                final List<Part> newTrailingParts = 0 < oldNumTrailingParts ? new ArrayList<>() : oldMediaPlaylist.trailingParts;
                
                for (int s = 0; s < oldNumTrailingParts; s++) {

                    Part oldTrailingPart = oldMediaPlaylist.trailingParts.get(s);
                    if (oldTrailingPart != null) {
                        
                        Segment oldTrailingPartInitializationSegment = oldTrailingPart.initializationSegment;
                        Segment newTrailingPartInitializationSegment = oldTrailingPartInitializationSegment != null ? factory.GetSegment(oldTrailingPartInitializationSegment, keyUri) : null;

                        Part newTrailingPart = new Part(
                                oldTrailingPart.url,
                                newTrailingPartInitializationSegment,
                                oldTrailingPart.durationUs,
                                oldTrailingPart.relativeDiscontinuitySequence,
                                oldTrailingPart.relativeStartTimeUs,
                                oldTrailingPart.drmInitData,
                                keyUri,
                                oldTrailingPart.encryptionIV,
                                oldTrailingPart.byteRangeOffset,
                                oldTrailingPart.byteRangeLength,
                                oldTrailingPart.hasGapTag,
                                oldTrailingPart.isIndependent,
                                oldTrailingPart.isPreload
                        );
                        newTrailingParts.add(newTrailingPart);
                    }
                }

                // Every field of the parsed playlist is carried over. Only the segment and
                // trailing-part lists are replaced.
                HlsMediaPlaylist newMediaPlaylist = new HlsMediaPlaylist(
                        oldMediaPlaylist.playlistType,
                        oldMediaPlaylist.baseUri,
                        oldMediaPlaylist.tags,
                        oldMediaPlaylist.startOffsetUs,
                        oldMediaPlaylist.preciseStart,
                        oldMediaPlaylist.startTimeUs,
                        oldMediaPlaylist.hasDiscontinuitySequence,
                        oldMediaPlaylist.discontinuitySequence,
                        oldMediaPlaylist.mediaSequence,
                        oldMediaPlaylist.version,
                        oldMediaPlaylist.targetDurationUs,
                        oldMediaPlaylist.partTargetDurationUs,
                        oldMediaPlaylist.hasIndependentSegments,
                        oldMediaPlaylist.hasEndTag,
                        oldMediaPlaylist.hasProgramDateTime,
                        oldMediaPlaylist.protectionSchemes,
                        newSegments,
                        newTrailingParts,
                        oldMediaPlaylist.serverControl,
                        oldMediaPlaylist.renditionReports,
                        oldMediaPlaylist.interstitials
                );

                return newMediaPlaylist;
            }
        }

        // Reached for multivariant playlists and for media playlists when no key is set.
        return result;
    }
}
