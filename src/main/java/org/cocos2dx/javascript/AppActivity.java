/*
 * Hooks the UC game SDK into the activity's lifetime: Mediator.receiver is registered once the
 * engine activity is created and unregistered before it is torn down.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import cn.lanvibex.Mediator;
import cn.uc.gamesdk.UCGameSdk;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate, so SDK events are only delivered once the engine
        // activity is set up.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(Mediator.receiver);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no SDK event reaches the receiver while the
        // activity is being torn down.
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(Mediator.receiver);
        super.onDestroy();
    }
}
