/*
 * Calls Mediator's static entry points with the app launched and checks the JS they send to the
 * engine, read back from the log. UCGameSdk answers each call by firing events at Mediator's
 * receiver: a login with a fresh session id, payments that are unpaid unless payNextForTest was
 * called, and logout events that depend on whether a session exists.
 */
package cn.lanvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import cn.uc.gamesdk.UCGameSdk;

import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediatorTest {
    @Before
    public void launch() {
        Robolectric.setupActivity(AppActivity.class);
    }

    /** The JS that reached the engine. */
    private static List<String> js() {
        // Robolectric keeps the log per test, so each call shows only what this test sent, in
        // order.
        return ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void initThenLoginCallsBackWithTheSession() {
        Mediator.init();
        Mediator.login("");
        assertEquals(1, js().size());
        assertTrue(js().get(0), js().get(0).matches("JsNativeBridge\\.LoginBack\\(0, '[-0-9a-f]+'\\);"));
    }

    @Test
    public void loginBeforeInitCallsNothingBack() {
        // With the flag cleared, the SDK's check throws AliNotInitException on login, and the test
        // expects no callback at all.
        ReflectionHelpers.setField(UCGameSdk.defaultSdk(), "initialized", false);
        Mediator.login("");
        assertEquals(List.of(), js());
    }

    @Test
    public void payAnswersUnpaidUnlessPaidAndNeedsAnAccount() {
        Mediator.init();
        // o1 gets the SDK's default unpaid answer, which becomes callback(false). payNextForTest
        // makes o2 paid, which becomes callback(true). o3 has an empty fourth field and must send
        // nothing, since only two callbacks are expected.
        Mediator.pay("o1&6.00&http://127.0.0.1/notify&acc&sign&data&role");
        UCGameSdk.defaultSdk().payNextForTest();
        Mediator.pay("o2&6.00&http://127.0.0.1/notify&acc&sign&data&role");
        Mediator.pay("o3&6.00&http://127.0.0.1/notify&&sign&data&role");
        assertEquals(List.of("cc.payment.callback(false);", "cc.payment.callback(true);"), js());
    }

    @Test
    public void logoutAndAccountSwitchCallBackLogout() {
        Mediator.init();
        Mediator.login("");
        // Clears the LoginBack line so that only the logout callbacks are compared.
        ShadowLog.clear();
        Mediator.logout();
        Mediator.logout();
        UCGameSdk.defaultSdk().send(23, "switch");
        // The first logout ends the session (event 13), which becomes LogoutBack(0, ''). The
        // second finds no session (event 14), which becomes LogoutBack(1). The account switch
        // event 23 becomes LogoutBack(0).
        assertEquals(List.of("JsNativeBridge.LogoutBack(0, '');", "JsNativeBridge.LogoutBack(1);",
                "JsNativeBridge.LogoutBack(0);"), js());
    }

    @Test
    public void exitKillsTheProcess() {
        Mediator.init();
        Mediator.exit();
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void createRoleSubmitsTheRoleData() {
        Mediator.init();
        Mediator.createRole("r1", "Hero", "3", "1700000000");
        // Entry 0 is initSdk's log line, entry 1 is submitRoleData's. zoneId=1 is not among the
        // arguments given.
        String submitted = ShadowLog.getLogsForTag("UCGameSdk").get(1).msg;
        for (String value : new String[] {"roleId=r1", "roleName=Hero", "roleLevel=3", "roleCTime=1700000000", "zoneId=1"}) {
            assertTrue(submitted, submitted.contains(value));
        }
    }
}
