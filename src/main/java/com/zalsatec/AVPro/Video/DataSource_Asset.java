package com.zalsatec.AVPro.Video;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/**
 * Reads the app asset named by the DataSpec's URI path, starting fileOffset bytes in.
 */
public class DataSource_Asset extends DataSource_File
{
    /**
     * The application context.
     */
    private final Context m_Context;

    /**
     * DataSource_File.open skips fileOffset after OpenStream returns, so the stream opened here
     * starts at the asset's first byte.
     */
    public DataSource_Asset(long fileOffset, Context context)
    {
        super(fileOffset);
        m_Context = context;
    }

    @Override
    protected long OpenStream(Uri uri) throws IOException
    {
        m_InputStream = m_Context.getAssets().open(uri.getPath());
        // An asset stream reports the bytes left in the asset.
        return m_InputStream.available();
    }
}
