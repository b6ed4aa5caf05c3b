/*
 * Holds a ring buffer of floats in one fixed array, with atomic read, write and watermark indexes.
 * A writer appends at _write and, when the tail has too little room, wraps to index 0 and stores
 * the old write end in _watermark. A reader consumes from _read up to _write, or, once wrapped, up
 * to _watermark and then on from 0. Each call reads the indexes once at its start and then sets
 * them. All counts are in floats, not bytes.
 */
package com.zalsatec.AVPro.Video;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class AudioCaptureBuffer {
    private AtomicInteger                   _read = new AtomicInteger();
    private AtomicInteger                   _write = new AtomicInteger();
    private AtomicInteger                   _watermark = new AtomicInteger();
    private float[]                         _data;
    private int                             _capacity;
    
    // debug
    private boolean                         m_bDebug = false;

    /**
     * The indexes are zeroed before the array exists, and capacity is fixed from then on.
     */
    public AudioCaptureBuffer(int capacity) {
        reset();
        _data = new float[capacity];
        _capacity = capacity;
    }

    /**
     * Copies up to bytesLeft floats into array and advances _read. Example with capacity 8,
     * watermark 6, r=5, w=2 and a request for 3: available is 1 and 3 <= 1+2, so one float is
     * copied from index 5 and two from index 0, _read becomes 2, and the call returns 3.
     */
    private int getBytes(float[] array, int bytesLeft) {
        if (m_bDebug)
            Log.i("AVProVideo", "_read = " + _read + " | _write = " + _write + " | _watermark = " + _watermark);

        int r = _read.get();
        int w = _write.get();
        if (w >= r) {
            int available = w - r;
            if (available == 0) {
                return 0;
            }
            // In the unwrapped case a request larger than the data is cut to what is there.
            if (bytesLeft > available) {
                bytesLeft = available;
            }
            System.arraycopy(_data, r, array, 0, bytesLeft);
            _read.set(r + bytesLeft);
            return bytesLeft;
        } else {
            int available = _watermark.get() - r;
            if (bytesLeft <= available) {
                System.arraycopy(_data, r, array, 0, bytesLeft);
                _read.set(r + bytesLeft);
                return bytesLeft;
            } else if (bytesLeft <= available + w) {
                int firstPart = 0;
                if (available > 0) {
                    System.arraycopy(_data, r, array, 0, available);
                    firstPart = available;
                    bytesLeft -= available;
                }
                System.arraycopy(_data, 0, array, firstPart, bytesLeft);
                _read.set(bytesLeft);
                return bytesLeft + firstPart;
            } else {
                // In the wrapped case a request larger than all the data reads nothing and returns
                // 0, unlike the partial read above.
                return 0;
            }
        }
    }
    
    /**
     * Same index logic as getBytes but leaves _read unchanged, so a following Poll of the same
     * count returns the same floats.
     */
    private int peekBytes(float[] array, int bytesLeft) {
        int r = _read.get();
        int w = _write.get();
        if (w >= r) {
            int available = w - r;
            if (available == 0) {
                return 0;
            }
            if (bytesLeft > available) {
                bytesLeft = available;
            }
            System.arraycopy(_data, r, array, 0, bytesLeft);
            return bytesLeft;
        } else {
            int available = _watermark.get() - r;
            if (bytesLeft <= available) {
                System.arraycopy(_data, r, array, 0, bytesLeft);
                return bytesLeft;
            } else if (bytesLeft <= available + w) {
                int firstPart = 0;
                if (available > 0) {
                    System.arraycopy(_data, r, array, 0, available);
                    firstPart = available;
                    bytesLeft -= available;
                }
                System.arraycopy(_data, 0, array, firstPart, bytesLeft);
                return bytesLeft + firstPart;
            } else {
                return 0;
            }
        }
    }
    
    /**
     * Skips floats without copying them. In the wrapped case, skipping at least up to the
     * watermark moves _read to 0 and recurses on the remainder, which then takes the unwrapped
     * branch. Example with watermark 6, r=5, w=2 and 3 to skip: 1 plus advanceBy(2), so _read
     * becomes 2.
     */
    private int advanceBy(int bytesLeft) {
        int r = _read.get();
        int w = _write.get();
        if (w >= r) {
            int available = w - r;
            if (available == 0) {
                return 0;
            }
            if (bytesLeft > available) {
                bytesLeft = available;
            }
            r += bytesLeft;
            _read.set(r);
            return bytesLeft;
        } else {
            int available = _watermark.get() - r;
            if (bytesLeft >= available) {
                _read.set(0);
                return available + advanceBy(bytesLeft - available);
            } else {
                _read.set(r + bytesLeft);
                return bytesLeft;
            }
        }
    }

    public void reset() {
        _watermark.set(0);
        _write.set(0);
        _read.set(0);
    }

    public int GetSize() {
        return _capacity;
    }

    public boolean IsEmpty() {
        return GetSpaceUsed() == 0;
    }
    
    /**
     * Counts only the floats readable in one run from _read, leaving out data already wrapped to
     * the front.
     */
    public int GetContSpaceUsed() { 
        int r = _read.get();
        int w = _write.get();
        if (w >= r) {
            return w - r;
        } else {
            return _watermark.get() - r;
        }
    }

    /**
     * The most floats that one writeBytes call accepts now.
     */
    public int GetUnusedSize() {
        int r = _read.get();
        int w = _write.get();
        if (w >= r) {
            int available = GetSize() - w;
            // When the tail is shorter than r, the front gap is reported instead, less one float.
            // Example with capacity 8, r=3 and w=7: the tail is 1 < 3, so the result is 2.
            return available < r ? r - 1 : available;
        } else {
            return r - w - 1;
        }
    }

    /**
     * Counts all unread floats, adding the wrapped front part to the tail up to the watermark.
     */
    public int GetSpaceUsed() {
        int r = _read.get();
        int w = _write.get();
        if (w >= r) {
            return w - r;
        } else {
            int available = _watermark.get() - r;
            return available + w;
        }
    }

    // Offer a part or all of the array to the queue
    public int OfferBytes(float[] array, int offset, int bytes) {
        return writeBytes(array, offset, bytes);
    }

    public int Peek(float[] array, int nbBytes) {
        return peekBytes(array, nbBytes);
    }

    public int Poll(float[] array, int nbBytes) {
        return getBytes(array, nbBytes);
    }
    
    /**
     * Writes all of bytes or nothing and returns the count written. A write is never split across
     * the end of the array.
     */
    public int writeBytes(float[] array, int offset, int bytes) {
        if (m_bDebug)
        {
            Log.i("AVProVideo", "_read = " + _read + " | _write = " + _write + " | _watermark = " + _watermark + " | offset = " + offset + " | length = " + bytes);
            Log.i("AVProVideo", "_data.length = " + _data.length);
        }
        
        int r = _read.get();
        int w = _write.get();
        if (w >= r) {
            int available = GetSize() - w;
            if (available >= bytes) {
                System.arraycopy(array, offset, _data, w, bytes);
                _write.addAndGet(bytes);
                return bytes;
            } else if (r > bytes) {
                System.arraycopy(array, offset, _data, 0, bytes);
                // The old write end becomes the limit that readers stop at before they wrap.
                _watermark.set(w);
                _write.set(bytes);
                return bytes;
            } else {
                return 0;
            }
        } else {
            // A wrapped writer stops one float short of _read, so that a full buffer never reads
            // as empty.
            int available = r - w;
            if (available > bytes) {
                System.arraycopy(array, offset, _data, w, bytes);
                _write.addAndGet(bytes);
                return bytes;
            } else
                return 0;
        }
    }
}
