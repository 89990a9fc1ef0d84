/*
 * Static helpers for the game script side: locale queries, JSON parsing with a fallback, free
 * storage, opening a store page, the clipboard, the build channel, and running JavaScript on the
 * Cocos GL thread. Helpers that touch the UI or the script engine take the activity from
 * Cocos2dxActivity.getContext() and post their work to the matching thread.
 */
package cn.lanvibex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import cn.lanvibex.breezegirl.ChannelConfig;

import java.util.Locale;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class Tools {

    public static String getCountry(){
        return Locale.getDefault().getCountry();
    }

    public static String getSystemLocale(){
        return Locale.getDefault().toString();
    }

    public static String getSystemLanguage(){
        return Locale.getDefault().getLanguage();
    }

    /**
     * Null, empty or unparsable text all yield an empty JSONObject, with parse errors only
     * printed, so callers always get a non-null object.
     */
    public static JSONObject stringToJSONObject(String json){
        JSONObject jsonDict = new JSONObject();
        if (null!=json && json.length()>0) {
            try {
                jsonDict = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonDict;
    }

    public static float getFreeDiskSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Both factors are long, so the product does not overflow on large volumes.
        long bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        // Divides by 1,000,000, giving decimal megabytes; for example, 2,500,000,000 free bytes
        // returns 2500.0.
        return (float)bytesAvailable/(1000*1000);
    }

    /**
     * setPackage limits resolution to the given app, so startActivity throws when that app cannot
     * handle the url, and the method then returns false.
     */
    public static boolean openAppPageInMarket(String packageName, String url) {
        boolean marketAvailable = true;
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            marketIntent.setPackage(packageName);
            Cocos2dxActivity.getContext().startActivity(marketIntent);
        }catch (Exception e) {
            marketAvailable = false;
        }
        return marketAvailable;
    }

    public static void setClipboard(final String text) {
        ((AppActivity) Cocos2dxActivity.getContext()).runOnUiThread(() -> {
            ClipboardManager clip = (ClipboardManager)Cocos2dxActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clip.setPrimaryClip(ClipData.newPlainText("神行少女",text));
        });
    }

    /**
     * Posts the script to the GL thread, where Cocos2dxJavascriptJavaBridge.evalString runs it, so
     * SDK callbacks on any thread can use it.
     */
    public static void callJSfromJava(final String script) {
        ((AppActivity) Cocos2dxActivity.getContext()).runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(script));
    }

    public static String getShell(){
        return ChannelConfig.SHELL;
    }

    public static String getChannel() {
        return ChannelConfig.CHANNEL;
    }
}
