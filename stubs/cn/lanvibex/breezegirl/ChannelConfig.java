// Stand-in for this build's generated channel table, which is made outside this code:
// the channel, the shell and the UC game id (placeholders where no source is here).
package cn.lanvibex.breezegirl;

public class ChannelConfig {
    public static final String CHANNEL = BuildConfig.FLAVOR;
    public static final String SHELL = "YOUR_SHELL";
    public static final int UC_GAME_ID = 0; // YOUR_UC_GAME_ID
}
