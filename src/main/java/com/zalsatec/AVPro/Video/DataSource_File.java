/*
 * Implements a media3 DataSource over an InputStream that each subclass opens through OpenStream.
 * open skips m_FileOffset plus the requested position, then works out how many bytes may still be
 * read. read counts those bytes down to end of input. close always drops the stream, and reports
 * the end of a transfer only when open got far enough to start one. The transfer calls bracket
 * each open and close pair for the BaseDataSource's listeners.
 */
package com.zalsatec.AVPro.Video;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the file at the DataSpec's URI, starting m_FileOffset bytes in, past its header.
 * DataSource_Asset and DataSource_Jar read other streams the same way.
 */
public class DataSource_File extends BaseDataSource
{
    /**
     * The offset to the file data after the header.
     */
    private final long m_FileOffset;

    /**
     * Owned by this source from OpenStream until close, which closes it and sets it to null.
     */
    protected InputStream m_InputStream;
    private Uri m_Uri;
    /**
     * Counts the bytes still allowed to be read, or holds C.LENGTH_UNSET when reads are unbounded.
     * read reports end of input once this reaches 0.
     */
    private long m_BytesRemaining;
    /**
     * True only between a finished open and close, so transferEnded always pairs with
     * transferStarted. An open that throws while skipping leaves this false.
     */
    private boolean m_Opened;

    public DataSource_File(long fileOffset)
    {
        // The false argument tells BaseDataSource and its transfer listeners that this is not a
        // network source.
        super(false);
        m_FileOffset = fileOffset;
    }

    /**
     * Sets m_InputStream to the media named by uri, from its first byte, and returns the media's
     * whole length, or C.LENGTH_UNSET when it is not known.
     */
    protected long OpenStream(Uri uri) throws IOException
    {
        // Takes only the URI's path, so a file: URI and a bare absolute path open the same file.
        File file = new File(uri.getPath());
        m_InputStream = new FileInputStream(file);
        return file.length();
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException
    {
        m_Uri = dataSpec.uri;
        transferInitializing(dataSpec);
        long length = OpenStream(dataSpec.uri);
        // The header offset and the requested position add up. For example, m_FileOffset 100 and
        // position 300 skip 400 bytes.
        long skip = m_FileOffset + dataSpec.position;
        while (skip > 0) {
            // skip may move fewer bytes than asked, so the loop repeats. A call that moves none is
            // taken to mean the stream ended before the start point, and open fails with
            // EOFException.
            long skipped = m_InputStream.skip(skip);
            if (skipped <= 0) {
                throw new EOFException();
            }
            skip -= skipped;
        }
        // An explicit request length wins. Otherwise the read covers the rest of the media after
        // the skip: length 1000, offset 100 and position 300 leave 600. An unknown media length
        // leaves the read unbounded.
        if (dataSpec.length != C.LENGTH_UNSET) {
            m_BytesRemaining = dataSpec.length;
        } else if (length != C.LENGTH_UNSET) {
            m_BytesRemaining = length - m_FileOffset - dataSpec.position;
        } else {
            m_BytesRemaining = C.LENGTH_UNSET;
        }
        m_Opened = true;
        transferStarted(dataSpec);
        return m_BytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        // A zero-length request returns 0 before any end-of-input check.
        if (length == 0) {
            return 0;
        }
        if (m_BytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        // Caps the read at the bytes left. The int cast holds because the minimum is never larger
        // than length.
        int toRead = m_BytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(m_BytesRemaining, length);
        int bytesRead = m_InputStream.read(buffer, offset, toRead);
        // A -1 from the stream ends the input even when m_BytesRemaining is still above 0.
        if (bytesRead == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (m_BytesRemaining != C.LENGTH_UNSET) {
            m_BytesRemaining -= bytesRead;
        }
        bytesTransferred(bytesRead);
        return bytesRead;
    }

    @Nullable
    @Override
    public Uri getUri()
    {
        return m_Uri;
    }

    @Override
    public void close() throws IOException
    {
        m_Uri = null;
        // The finally block clears the stream and ends the transfer even when closing the stream
        // throws.
        try {
            if (m_InputStream != null) {
                m_InputStream.close();
            }
        } finally {
            m_InputStream = null;
            if (m_Opened) {
                m_Opened = false;
                transferEnded();
            }
        }
    }
}
