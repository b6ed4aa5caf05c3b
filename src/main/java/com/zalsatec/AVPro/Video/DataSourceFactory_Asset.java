package com.zalsatec.AVPro.Video;

import android.content.Context;

import androidx.media3.datasource.DataSource;

/**
 * Provides an asset input stream via the {@link DataSource} interface.
 */
public class DataSourceFactory_Asset implements DataSource.Factory
{
    /**
     * The name of the asset file.
     */
    private String m_FilePath;

    /**
     * The offset to the file data after the header.
     */
    private long m_FileOffset;

    /**
     * The application context.
     */
    private Context m_Context;

    /**
     * fileOffset is the number of header bytes to skip and is passed unchanged to every source
     * created.
     */
    public DataSourceFactory_Asset( long fileOffset, Context context )
    {
        m_FileOffset = fileOffset;
        m_Context = context;
    }

    @Override
    public DataSource createDataSource()
    {
        // Each call returns a new source instance, so sources never share read state.
        return new DataSource_Asset( m_FileOffset, m_Context );
    }
}
