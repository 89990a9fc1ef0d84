// Stand-in for the Cocos2d-x engine's JS bridge: there is no JS engine here, so the script
// that would be evaluated is logged.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String script) {
        Log.i("Cocos2dxJavascriptJavaBridge", script);
    }
}
