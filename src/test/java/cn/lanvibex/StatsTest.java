/*
 * Checks TapStats and Bugly against the log lines their libraries write. TapStats events are
 * dropped before initWithVersion. After it, they carry the channel, the version and the user,
 * level and server set beforehand. Properties that are not valid JSON are sent as {}. Bugly skips
 * an x86_64 CPU and otherwise starts with the app id and the given channel.
 */
package cn.lanvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.tds.tapdb.sdk.TapDB;
import com.tencent.bugly.crashreport.CrashReport;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    @Before
    public void launch() {
        Robolectric.setupActivity(AppActivity.class);
    }

    private static String lastTapDbLog() {
        var logs = ShadowLog.getLogsForTag("TapDB");
        // Returns the message of the newest TapDB log line; it fails if there is none.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void eventsReachTapDbWithTheUserOnlyAfterInit() {
        // A null clientId leaves TapDB uninitialised, so the first event must be dropped.
        ReflectionHelpers.setStaticField(TapDB.class, "clientId", null);
        TapStats.trackEvent("early", "{}");
        assertEquals("trackEvent before init, dropped", lastTapDbLog());

        TapStats.initWithVersion("1.412.9.340");
        TapStats.userLogin("u1");
        TapStats.setUserLevel(7);
        TapStats.setUserServer("s1");
        TapStats.trackEvent("level_up", "{\"from\":6}");
        String event = lastTapDbLog();
        for (String value : new String[] {"event level_up {\"from\":6}", "channel=uc9you", "version=1.412.9.340",
                "user=u1", "level=7", "server=s1"}) {
            assertTrue(event, event.contains(value));
        }

        TapStats.trackEvent("bad", "{not json");
        // "{not json" is not valid JSON, so the event goes out with {} as its properties.
        assertTrue(lastTapDbLog(), lastTapDbLog().startsWith("event bad {} "));
    }

    @Test
    public void buglyStartsWithTheChannelOnArmOnly() {
        // The real ABI is saved here and restored after the x86_64 case, so the second init runs
        // on the emulated ARM value.
        String abi = Build.CPU_ABI;
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        Bugly.init("uc9you");
        assertEquals("Skip x86_64", ShadowLog.getLogsForTag("Bugly").get(0).msg);

        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        Bugly.init("uc9you");
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        assertEquals("uc9you", CrashReport.getAppChannel());
    }
}
