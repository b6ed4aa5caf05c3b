/*
 * Drives AudioCaptureBuffer with capacity 10 through wrapping, whole refusal of writes that do not
 * fit, and reads that take all or nothing.
 */
package com.zalsatec.AVPro.Video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioCaptureBufferTest
{
    /**
     * Returns count floats counting up from from, so each stored value shows where it came from.
     */
    private static float[] Floats(int from, int count)
    {
        float[] floats = new float[count];
        for (int i = 0; i < count; i++) {
            floats[i] = from + i;
        }
        return floats;
    }

    @Test
    public void WritePastTheEndWrapsAndShortWrappedReadTakesNothing()
    {
        AudioCaptureBuffer buffer = new AudioCaptureBuffer(10);
        assertEquals(8, buffer.OfferBytes(Floats(0, 8), 0, 8));
        // Reading 6 leaves floats 6 and 7 stored at indexes 6 and 7.
        assertEquals(6, buffer.Poll(new float[6], 6));
        // 2 floats left before the end: the 3 new ones go to the start.
        assertEquals(3, buffer.OfferBytes(Floats(8, 3), 0, 3));
        // 5 used: 2 at the end and 3 wrapped to the start.
        assertEquals(5, buffer.GetSpaceUsed());

        float[] out = new float[6];
        // Asking for 6 when 5 are stored takes nothing, and out stays unchanged.
        assertEquals(0, buffer.Poll(out, 6));
        assertEquals(5, buffer.Poll(out, 5));
        // The sixth slot keeps its initial 0 because only 5 floats were read.
        assertArrayEquals(new float[] { 6, 7, 8, 9, 10, 0 }, out, 0.0f);
    }

    @Test
    public void WriteThatDoesNotFitIsRefusedWhole()
    {
        AudioCaptureBuffer buffer = new AudioCaptureBuffer(10);
        assertEquals(8, buffer.OfferBytes(Floats(0, 8), 0, 8));
        // 8 are stored, so 3 more exceed the 2 free slots. None of the 3 are stored.
        assertEquals(0, buffer.OfferBytes(Floats(8, 3), 0, 3));

        float[] out = new float[10];
        assertEquals(8, buffer.Poll(out, 10));
        // The first 8 floats come back intact, which shows the refused write left nothing behind.
        assertArrayEquals(Floats(0, 8), java.util.Arrays.copyOf(out, 8), 0.0f);
    }

    @Test
    public void WriterNeverCatchesUpWithTheReader()
    {
        AudioCaptureBuffer buffer = new AudioCaptureBuffer(10);
        assertTrue(buffer.IsEmpty());
        // An empty buffer reports its whole capacity as unused.
        assertEquals(10, buffer.GetUnusedSize());
        assertEquals(8, buffer.OfferBytes(Floats(0, 8), 0, 8));
        assertEquals(4, buffer.Poll(new float[4], 4));
        assertEquals(3, buffer.GetUnusedSize());
        // 4 at the start would end on the read index, and the stored floats would read as gone.
        assertEquals(0, buffer.OfferBytes(Floats(8, 4), 0, 4));
        // 3 fit at indexes 0 to 2, ending before the read index 4.
        assertEquals(3, buffer.OfferBytes(Floats(8, 3), 0, 3));
        assertEquals(0, buffer.GetUnusedSize());
        // With no unused space, even a single float is refused.
        assertEquals(0, buffer.OfferBytes(Floats(11, 1), 0, 1));
        assertFalse(buffer.IsEmpty());

        float[] out = new float[7];
        assertEquals(7, buffer.Poll(out, 7));
        // The 7 floats come out in order: 4 to 7 from the end of the buffer, then 8 to 10 from the
        // start.
        assertArrayEquals(Floats(4, 7), out, 0.0f);
        assertTrue(buffer.IsEmpty());
    }
}
