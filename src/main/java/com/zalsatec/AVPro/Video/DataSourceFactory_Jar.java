package com.zalsatec.AVPro.Video;

import androidx.media3.datasource.DataSource;

/**
 * Provides a jar (zip) asset entry input stream via the {@link DataSource} interface.
 */
public class DataSourceFactory_Jar implements DataSource.Factory
{
    /**
     * The name of the asset file.
     */
    private String m_Path;

    /**
     * The (uncompressed) offset to the file data after the header.
     */
    private long m_FileOffset;

    /**
     * path and fileOffset are passed unchanged to each new DataSource_Jar; the offset counts
     * uncompressed bytes.
     */
    public DataSourceFactory_Jar( String path, long fileOffset )
    {
        m_Path = path;
        m_FileOffset = fileOffset;
    }

    @Override
    public DataSource createDataSource()
    {
        return new DataSource_Jar( m_Path, m_FileOffset );
    }
}
