/*
 * Builds data sources that read media through a SimpleCache. Data missing from the cache comes
 * from a source made by the given upstream factory and is written into the cache in files of at
 * most m_MaxCacheFileSize bytes. Data already cached is read back with a FileDataSource. The
 * optional transfer listener is attached to each source created.
 */
package com.zalsatec.AVPro.Video;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;

public final class CacheDataSourceFactory implements DataSource.Factory {

  private final long m_MaxCacheFileSize;
  private final Context m_Context;
  private final SimpleCache m_SimpleCache;
  private final DataSource.Factory m_DefaultDataSourceFactory;
  private final TransferListener m_Listener;

  public CacheDataSourceFactory(Context context, SimpleCache simpleCache, long maxCacheFileSize, TransferListener listener, DataSource.Factory defaultDataSourceFactory) {
    m_Context = context;
    m_MaxCacheFileSize = maxCacheFileSize;
    m_SimpleCache = simpleCache;
    m_Listener = listener;
    m_DefaultDataSourceFactory = defaultDataSourceFactory;
  }

  public void Destroy() {
  }

  @Override
  public DataSource createDataSource() {
    CacheDataSource cacheDataSource = new CacheDataSource(
        m_SimpleCache,
        m_DefaultDataSourceFactory.createDataSource(),
        new FileDataSource(),
        new CacheDataSink(m_SimpleCache, m_MaxCacheFileSize),
        CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
        null);

    // A null listener means no transfer events are reported.
    if(m_Listener != null) {
      cacheDataSource.addTransferListener(m_Listener);
    }
    return cacheDataSource;
  }

}
