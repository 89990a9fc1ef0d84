/*
 * Application class; it adds nothing to the multidex base class.
 */
package cn.lanvibex;

import androidx.multidex.MultiDexApplication;

public class App extends MultiDexApplication {

}
