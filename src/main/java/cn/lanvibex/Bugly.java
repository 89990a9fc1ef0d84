/*
 * Sets up crash reporting once, tagged with a channel label, the device's Android ID and its
 * model; on processors whose ABI name lacks "arm" it logs and does nothing.
 */
package cn.lanvibex;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Bugly
{
    public static void init(String channel)
    {
		// 只在 arm arch 平台接入 bugly 监控，x86平台关闭
		String abi = Build.CPU_ABI;
		// A substring test, so armeabi-v7a and arm64-v8a pass while x86 and x86_64 return early.
		if (!abi.contains("arm")) {
			Log.d("Bugly", "Skip "+abi);
			return;
		}
		
		Context context = Cocos2dxActivity.getContext();
    	
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context); 
		strategy.setDeviceID(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		strategy.setDeviceModel(Build.MODEL);
		strategy.setAppChannel(channel);
		CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
    }
}
