/*
 * Launches AppActivity and checks three things: the application is App, the engine context is this
 * activity, and an SDK login event becomes a JS LoginBack call.
 */
package cn.lanvibex;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.uc.gamesdk.UCGameSdk;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appStartsWithTheEngineContextAndTheSdkReceiver() {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        assertTrue(activity.getApplication() instanceof App);
        assertSame(activity, Cocos2dxActivity.getContext());
        // Event 4 is what UCGameSdk.login sends with the session id; firing it directly shows that
        // the receiver registered in onCreate turns it into JS.
        UCGameSdk.defaultSdk().send(4, "sid-1");
        assertTrue(ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").get(0).msg.contains("LoginBack(0, 'sid-1')"));
    }
}
