/*
 * Static entry points hand login, payment, logout, exit and role-data requests to
 * UCGameSdk.defaultSdk(), most of them posted to the UI thread of the AppActivity returned by
 * Cocos2dxActivity.getContext(). The SDK answers through the receiver's @Subscribe handlers, which
 * turn each outcome into a JavaScript call (JsNativeBridge.LoginBack, JsNativeBridge.LogoutBack or
 * cc.payment.callback) run through Tools.callJSfromJava. Arguments come in as '&'-joined strings
 * that are split by position. The calls depend on init having succeeded first; otherwise the SDK
 * throws AliNotInitException, which is only printed.
 */
package cn.lanvibex;

import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.lanvibex.breezegirl.ChannelConfig;
import cn.uc.gamesdk.UCGameSdk;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;

public class Mediator {

    public static SDKEventReceiver receiver = new SDKEventReceiver() {
        @Subscribe(event = 1)
        private void onInitSucc() {
            //sdk初始化成功回调
        }

        @Subscribe(event = 2)
        private void onInitFailed(String msg) {
            //sdk初始化失败回调
        }

        // Sends code 0 with the session id, escaped because it sits inside a single-quoted JS
        // literal; for example, sid ab'c yields JsNativeBridge.LoginBack(0, 'ab\'c');.
        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            //登录成功回调
            Tools.callJSfromJava(String.format("JsNativeBridge.LoginBack(%d, '%s');", 0, escapeJs(sid)));
        }

        // Sends code 1 with the failure message through the same LoginBack function the success
        // path uses.
        @Subscribe(event = 5)
        private void onLoginFailed(String msg) {
            //登录失败回调
            Tools.callJSfromJava(String.format("JsNativeBridge.LoginBack(%d, '%s');", 1, escapeJs(msg)));
        }

        // Calls cc.payment.callback(true) only when an OrderInfo arrives; a null order just logs
        // "pay succ", so the script gets no callback for it.
        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo orderInfo) {
            //订单创建成功回调
            if(orderInfo != null)
            {
                float orderAmount = orderInfo.getOrderAmount();// 商品金额
                String orderId = orderInfo.getOrderId();// 商户订单号
                String payWay = orderInfo.getPayWay();// 支付方式
                Tools.callJSfromJava(String.format("cc.payment.callback(%b);", true));
            }

            Log.i("TAG", "pay succ");
        }

        // Kills the app's own process on this event, so nothing after killProcess runs and no JS
        // callback is sent.
        @Subscribe(event = 15)
        private void onExit(String s) {
            //退出回调 须主动杀死程序
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Process.killProcess(Process.myPid());
        }

        @Subscribe(event = 16)
        private void onExitCanceled(String s) {
            //取消退出回调
        }

        // Passes 0 as LogoutBack's only argument, while the logout-success handler also passes an
        // empty string as a second argument.
        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String msg) {
            //切换账号请求回调，通知游戏登出
            Tools.callJSfromJava(String.format("JsNativeBridge.LogoutBack(%s);",0));
        }

        @Subscribe(event = 13)
        private void onLogoutSucc() {
            //用户登出成功回调
            Tools.callJSfromJava(String.format("JsNativeBridge.LogoutBack(%d, '%s');", 0, ""));
        }

        // Failure is reported as LogoutBack(1) with no message argument.
        @Subscribe(event = 14)
        private void onLogoutFailed() {
            //登出失败回调
            Tools.callJSfromJava(String.format("JsNativeBridge.LogoutBack(%s);", 1));
        }


        // Both outcomes reach the script here: true when an OrderInfo is present and false when it
        // is null.
        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo orderInfo) {
            //充值界面用户退出回调
            if(orderInfo != null)
            {
                float orderAmount = orderInfo.getOrderAmount();// 商品金额
                String orderId = orderInfo.getOrderId();// 商户的订单号
                String payWay = orderInfo.getPayWay();// 支付方式
                Log.i("TAG", "页面关闭-支付成功");
                Tools.callJSfromJava(String.format("cc.payment.callback(%b);", true));
            }else
            {
                Tools.callJSfromJava(String.format("cc.payment.callback(%b);", false));
            }

            Log.i("TAG", "页面关闭");
        }
    };

    // 转义后放入JS单引号字符串
    private static String escapeJs(String s) {
        // A null input is returned unchanged as null.
        if (s == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again; for example, C:\it's becomes C:\\it\'s.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Builds the SDK parameters from ChannelConfig.UC_GAME_ID with a portrait orientation and sets
     * game_had_request_permission to false. If initSdk throws, the SDK stays uninitialised and
     * later calls fail.
     */
    public static void init(){
        ((AppActivity) Cocos2dxActivity.getContext()).runOnUiThread(() -> {
            AppActivity context = ((AppActivity) Cocos2dxActivity.getContext());
            ParamInfo gameParamInfo = new ParamInfo();
            gameParamInfo.setGameId(ChannelConfig.UC_GAME_ID);
            gameParamInfo.setOrientation(UCOrientation.PORTRAIT);
            SDKParams sdkParams = new SDKParams();
            sdkParams.put("gameParams", gameParamInfo);
            sdkParams.put("game_had_request_permission", false);

            try {
                UCGameSdk.defaultSdk().initSdk(context, sdkParams);
            } catch (AliLackActivityException e) {
                //调用该接口时应传入当前activity，否则抛出该异常。
                e.printStackTrace();
                return;
            }
        });
    }

    /**
     * The param argument is not read. The login result arrives only through the receiver's login
     * handlers.
     */
    public static void login(String param){
        ((AppActivity) Cocos2dxActivity.getContext()).runOnUiThread(() -> {
            AppActivity context = ((AppActivity) Cocos2dxActivity.getContext());
            try {
                UCGameSdk.defaultSdk().login(context, null);
            } catch (AliLackActivityException e) {
                //调用该接口时应传入当前activity，否则抛出该异常。
                e.printStackTrace();
            } catch (AliNotInitException e) {
                //应该先调SDK初始化接口，如果没成功是没法调登录的。
                e.printStackTrace();
            }
        });
    }

    public static void pay(String param){

        Log.d("UC_TAG_pay", param);

        // param must hold at least seven '&'-separated fields, for example
        // o1&600&url&acc&sig&cd&r. String.split drops trailing empty fields, so empty trailing
        // values shorten the array and the indexing below throws ArrayIndexOutOfBoundsException on
        // the calling thread.
        String[] arr = param.split("&");
        String cpOrderId = arr[0];
        String amount = arr[1];
        String notifyUrl = arr[2];
        String accountId = arr[3];
        String sign = arr[4];
        String customData = arr[5];
        String role = arr[6];

        ((AppActivity) Cocos2dxActivity.getContext()).runOnUiThread(() -> {
            // An empty accountId ends the request silently, so the script receives no payment
            // callback.
            if(TextUtils.isEmpty(accountId)) {
                return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("notifyUrl", notifyUrl);
            params.put("amount", amount);
            params.put("cpOrderId", cpOrderId);
            params.put("accountId", accountId);

            // signType is always MD5, and sign is added to sdkPayParams after the copied map.
            params.put("signType", "MD5");
            SDKParams sdkPayParams = new SDKParams();
            sdkPayParams.putAll(params);
            sdkPayParams.put("sign", sign);
            AppActivity context = ((AppActivity) Cocos2dxActivity.getContext());

            // Any failure is only printed; the script learns the outcome solely through the
            // receiver's payment handlers.
            try {
                UCGameSdk.defaultSdk().pay(context, sdkPayParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Only asks the SDK to exit; the process itself is killed by the receiver's exit handler.
     */
    public static void exit(){
        ((AppActivity) Cocos2dxActivity.getContext()).runOnUiThread(() -> {
            AppActivity context = ((AppActivity) Cocos2dxActivity.getContext());
            try {
                UCGameSdk.defaultSdk().exit(context, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public static void logout(){
        ((AppActivity) Cocos2dxActivity.getContext()).runOnUiThread(() -> {
            AppActivity context = ((AppActivity) Cocos2dxActivity.getContext());
            try {
                UCGameSdk.defaultSdk().logout(context, null);
            } catch (AliLackActivityException e) {
                e.printStackTrace();
            } catch (AliNotInitException e) {
                e.printStackTrace();
            }
        });
    }

    public static void checkUpdate(){
    }

    public static void onUserAgreed(){
    }

    /**
     * The fields are joined with '&' and split again in submit, so a value that contains '&'
     * shifts every later field.
     */
    public static void createRole(String roleId,String roleName,String roleLevel,String roleCTime){
        new Mediator().submit(roleId + "&" + roleName + "&" + roleLevel + "&" + roleCTime);
    }

    /**
     * Always reports the fixed string "0".
     */
    public static String getPlayerAge(){
        return "0";
    }



    /**
     * Unlike the other entry points, this runs on the caller's thread, with no post to the UI
     * thread.
     */
    void submit(String param){
        String[] arr = param.split("&");
        String roleId = arr[0];
        String roleName = arr[1];
        String roleLevel = arr[2];
        String roleCTime = arr[3];
        // Zone id and zone name are both the Integer 1.
        Integer zoneId = 1;//默认区服
        Integer zoneName = 1;
        SDKParams sdkParam = new SDKParams();
        sdkParam.put("roleId", roleId);
        sdkParam.put("roleName", roleName);
        // Long.valueOf throws NumberFormatException for non-numeric level or time, and that
        // exception is not caught here.
        sdkParam.put("roleLevel", Long.valueOf(roleLevel));
        sdkParam.put("roleCTime", Long.valueOf(roleCTime));
        sdkParam.put("zoneId", zoneId);
        sdkParam.put("zoneName", zoneName);
        try {
            AppActivity context = ((AppActivity) (Cocos2dxActivity.getContext()));
            UCGameSdk.defaultSdk().submitRoleData(context, sdkParam);
            //提交角色数据
        } catch (AliNotInitException e) {
            e.printStackTrace();
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

}
