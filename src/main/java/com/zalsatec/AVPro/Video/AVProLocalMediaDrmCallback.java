/*
 * Acts as a local DRM callback that answers every key request with one fixed byte array given at
 * construction, without any network exchange. The scheme UUID and request contents are not used,
 * and provisioning is not supported.
 */
package com.zalsatec.AVPro.Video;

import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;

import java.util.UUID;

public class AVProLocalMediaDrmCallback implements MediaDrmCallback {

  private byte[] keyResponse;

  /**
   * @param keyResponse The key response, which will be provided if {@link #executeKeyRequest}.
   */
  public AVProLocalMediaDrmCallback(byte[] keyResponse) {
    this.keyResponse = Assertions.checkNotNull(keyResponse);
  }

  @Override
  public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) {
    request.toString();
    // Any provisioning request ends in an exception.
    throw new UnsupportedOperationException();
  }

  @Override
  public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) {
    request.toString();
    // The same array instance is returned for every request.
    return keyResponse;
  }
}
