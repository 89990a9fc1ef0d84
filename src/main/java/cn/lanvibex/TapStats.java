/*
 * Static wrappers pass server, name, level, user, device and event data straight to TapDB. Every
 * JSON-string argument goes through Tools.stringToJSONObject, so empty or malformed text becomes
 * an empty JSONObject rather than null.
 */
package cn.lanvibex;

import cn.lanvibex.breezegirl.ChannelConfig;
import com.tds.tapdb.sdk.TapDB;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class TapStats {

    public static void setUserServer(String param) {
        TapDB.setServer(param);//服务器名称
    }

    public static void setUserName(String param) {
        TapDB.setName(param);//用户名
    }

    public static void setUserLevel(int param){
        TapDB.setLevel(param);//用户等级
    }

    public static void trackEvent(String eventName, String param){
        TapDB.trackEvent(eventName, Tools.stringToJSONObject(param));
    }

    public static void initWithVersion(String param) {
        // The channel comes from ChannelConfig.CHANNEL, and param is passed as the version string.
        TapDB.init(Cocos2dxActivity.getContext(), "YOUR_TAPDB_CLIENT_ID",
                ChannelConfig.CHANNEL, param, true);
    }

    public static void userLogin(String param){
        // Sets the user id with an empty properties object.
        TapDB.setUser(param, new JSONObject());
    }

    public static void userLoginOut(){
        TapDB.clearUser();
    }

    public static void userUpdate(String param){
        TapDB.userUpdate(Tools.stringToJSONObject(param));
    }

    public static void userInitialize(String param){
        TapDB.userInitialize(Tools.stringToJSONObject(param));
    }

    public static void deviceUpdate(String param){
        TapDB.deviceUpdate(Tools.stringToJSONObject(param));
    }
}
