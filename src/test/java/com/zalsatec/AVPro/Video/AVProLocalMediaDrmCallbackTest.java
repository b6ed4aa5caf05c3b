/*
 * Checks that AVProLocalMediaDrmCallback returns its fixed response for any key request and throws
 * on provisioning.
 */
package com.zalsatec.AVPro.Video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import androidx.media3.common.C;
import androidx.media3.exoplayer.drm.ExoMediaDrm;

import org.junit.Test;

public class AVProLocalMediaDrmCallbackTest
{
    @Test
    public void AnswersEveryKeyRequestWithItsBytesAndRefusesProvisioning()
    {
        byte[] response = "{\"keys\":[]}".getBytes();
        AVProLocalMediaDrmCallback callback = new AVProLocalMediaDrmCallback(response);
        assertArrayEquals(response, callback.executeKeyRequest(C.CLEARKEY_UUID, new ExoMediaDrm.KeyRequest(new byte[] { 1 }, "")));
        // A different request body and a licence URL still get the same bytes back.
        assertArrayEquals(response, callback.executeKeyRequest(C.CLEARKEY_UUID, new ExoMediaDrm.KeyRequest(new byte[] { 2 }, "http://127.0.0.1/licence")));
        // Provisioning is refused with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> callback.executeProvisionRequest(C.CLEARKEY_UUID, new ExoMediaDrm.ProvisionRequest(new byte[0], "")));
    }
}
