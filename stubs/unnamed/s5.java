// Stand-in for this build's generated channel table, which is made outside this code:
// l is the channel, m the shell, r the UC game id (placeholders where no source is here).
package unnamed;

import cn.lanvibex.breezegirl.BuildConfig;

public class s5 {
    public static final String l = BuildConfig.FLAVOR;
    public static final String m = "YOUR_SHELL";
    public static final int r = 0; // YOUR_UC_GAME_ID
}
