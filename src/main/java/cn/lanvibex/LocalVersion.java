/*
 * Reports an app version as a small JSON object with versionName and versionCode, either for the
 * running app or for an APK file on disk.
 */
package cn.lanvibex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalVersion {
    public static String getPackageInfo() throws PackageManager.NameNotFoundException, JSONException {
        Context context = Cocos2dxActivity.getContext();
        PackageInfo info = context.getPackageManager().getPackageInfo(Cocos2dxActivity.getContext().getPackageName(), 0);

        JSONObject obj = new JSONObject();
        obj.put("versionName", info.versionName);
        obj.put("versionCode", info.versionCode);

        return obj.toString();
    }

    /**
     * apkPath is a file path; getPackageArchiveInfo reads it without installing it.
     */
    public static String getFilePackageInfo(String apkPath) throws JSONException {
        Context context = Cocos2dxActivity.getContext();
        PackageInfo info =context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info == null) return "{}"; // not a readable APK: no version to give
        JSONObject obj = new JSONObject();
        obj.put("versionName", info.versionName);
        obj.put("versionCode", info.versionCode);

        return obj.toString();
    }
}
