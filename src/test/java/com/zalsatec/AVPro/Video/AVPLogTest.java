/*
 * Checks that AVPLog writes Debug and Verbose calls under the tag AVProVideo only when
 * LogLevel.level allows them. It checks each message's marker prefix and the formatted text at the
 * end.
 */
package com.zalsatec.AVPro.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AVPLogTest
{
    @After
    public void TearDown()
    {
        // LogLevel.level is static, so it is reset after each test to keep other tests unaffected.
        LogLevel.level = LogLevel.INFO;
    }

    @Test
    public void DebugAndVerboseReachTheLogAtTheirLevels()
    {
        LogLevel.level = LogLevel.DEBUG;
        AVPLog.Debug("debug {0}", 1);
        AVPLog.Verbose("verbose {0}", 2);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AVProVideo");
        // At DEBUG level the Verbose call is dropped, so only one entry is logged.
        assertEquals(1, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        // Frame 4 names the caller on ART, whose stack has one more frame than the JVM's.
        assertTrue(logs.get(0).msg.startsWith("\uD83D\uDC1E ") && logs.get(0).msg.endsWith(" - debug 1"));

        LogLevel.level = LogLevel.VERBOSE;
        // Raising the level to VERBOSE lets the same kind of call through, as the second entry.
        AVPLog.Verbose("verbose {0}", 3);
        logs = ShadowLog.getLogsForTag("AVProVideo");
        assertEquals(2, logs.size());
        assertEquals(Log.VERBOSE, logs.get(1).type);
        assertTrue(logs.get(1).msg.startsWith("\uD83D\uDDE3 ") && logs.get(1).msg.endsWith(" - verbose 3"));
    }
}
