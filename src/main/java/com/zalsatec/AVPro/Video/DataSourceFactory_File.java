package com.zalsatec.AVPro.Video;

import androidx.media3.datasource.DataSource;

/**
 * Provides a file input stream via the {@link DataSource} interface.
 */
public class DataSourceFactory_File implements DataSource.Factory
{
    /**
     * The offset to the file data after the header.
     */
    private long m_FileOffset;

    /**
     * Every DataSource_File created starts reading fileOffset bytes into the file, past its
     * header.
     */
    public DataSourceFactory_File(long fileOffset)
    {
        m_FileOffset = fileOffset;
    }

    @Override
    public DataSource createDataSource()
    {
        return new DataSource_File(m_FileOffset);
    }
}
