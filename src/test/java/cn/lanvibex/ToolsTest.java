/*
 * Checks Tools and LocalVersion against what Robolectric records: the default locale, the free
 * space of the data directory, a store intent, the clipboard, JS sent to the engine, the build's
 * channel and shell, and version info of this app and of an APK file.
 */
package cn.lanvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private AppActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(AppActivity.class);
    }

    @Test
    public void localeComesFromTheDefault() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        // The finally restores the default locale so that later tests do not run in Japanese.
        try {
            assertEquals("JP", Tools.getCountry());
            assertEquals("ja_JP", Tools.getSystemLocale());
            assertEquals("ja", Tools.getSystemLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void freeDiskSpaceIsTheDataDirectorysAvailableMegabytes() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 500);
        // Uses the available blocks, not the free ones, in decimal megabytes: 500 × 4096 bytes /
        // 1,000,000 = 2.048.
        assertEquals(500 * 4096 / 1e6, Tools.getFreeDiskSpace(), 1e-4);
    }

    @Test
    public void storePageOpensAViewIntentForThePackage() {
        // Returns true once a view intent has been started for the URL, limited to the named store
        // package.
        assertTrue(Tools.openAppPageInMarket("com.example.store", "market://details?id=cn.lanvibex"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.example.store", intent.getPackage());
        assertEquals("market://details?id=cn.lanvibex", intent.getDataString());

        // From here, starting an activity that nothing resolves throws, so a store that is not
        // installed makes the call return false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(Tools.openAppPageInMarket("com.example.none", "market://details?id=cn.lanvibex"));
    }

    @Test
    public void clipboardHoldsTheText() {
        Tools.setClipboard("invite code 42");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void scriptReachesTheEngine() {
        Tools.callJSfromJava("cc.game.pause();");
        assertEquals("cc.game.pause();", ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").get(0).msg);
    }

    @Test
    public void channelAndShellComeFromTheBuild() {
        // The channel comes from BuildConfig.FLAVOR through ChannelConfig, and the shell is that
        // table's fixed value.
        assertEquals("uc9you", Tools.getChannel());
        assertEquals("YOUR_SHELL", Tools.getShell());
    }

    @Test
    public void versionsOfTheAppAndOfAnApkFile() throws Exception {
        // This app's own package info as JSON with versionName and versionCode.
        assertEquals("{\"versionName\":\"1.412.9.340\",\"versionCode\":242}", LocalVersion.getPackageInfo());

        File manifest = temp.newFile("AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.other\" android:versionCode=\"7\" android:versionName=\"7.0\"/>");
        File apk = new File(temp.getRoot(), "other.apk");
        // aapt builds a minimal APK from the manifest. It must be installed, and framework-res
        // must be at this path.
        Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        assertEquals("{\"versionName\":\"7.0\",\"versionCode\":7}", LocalVersion.getFilePackageInfo(apk.getPath()));
        // A file that is not an APK gives an empty JSON object.
        assertEquals("{}", LocalVersion.getFilePackageInfo(manifest.getPath()));
    }
}
