/*
 * Opens one entry of a zip archive through ZipFile. It takes the archive and the entry from
 * m_Path, not from the URI passed to OpenStream, and keeps the ZipFile open under the entry's
 * stream until close.
 */
package com.zalsatec.AVPro.Video;

import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an entry of a zip, jar or APK given as jar:file:///path/app.apk!/assets/clip.mp4, starting
 * fileOffset uncompressed bytes in, whether the entry is stored or deflated.
 */
public class DataSource_Jar extends DataSource_File
{
    private final String m_Path;
    private ZipFile m_ZipFile;

    public DataSource_Jar(String path, long fileOffset)
    {
        super(fileOffset);
        m_Path = path;
    }

    @Override
    protected long OpenStream(Uri uri) throws IOException
    {
        // m_Path must contain "!/". Without it, indexOf returns -1 and the substring calls throw
        // StringIndexOutOfBoundsException.
        int separator = m_Path.indexOf("!/");
        // Dropping the first 4 characters removes "jar:", which leaves a file URI whose path names
        // the archive.
        m_ZipFile = new ZipFile(Uri.parse(m_Path.substring(4, separator)).getPath());
        ZipEntry entry = m_ZipFile.getEntry(m_Path.substring(separator + 2));
        if (entry == null) {
            throw new FileNotFoundException(m_Path);
        }
        m_InputStream = m_ZipFile.getInputStream(entry);
        // The uncompressed size, or -1 when the entry does not record it. -1 equals
        // C.LENGTH_UNSET, so open then reads without a bound.
        return entry.getSize();
    }

    @Override
    public void close() throws IOException
    {
        // The archive closes after the entry stream, inside finally so that it closes even when
        // super.close throws.
        try {
            super.close();
        } finally {
            if (m_ZipFile != null) {
                m_ZipFile.close();
                m_ZipFile = null;
            }
        }
    }
}
