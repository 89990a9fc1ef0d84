// Stand-in for the UC game SDK (sign-in and billing service), which is not rebuilt here.
// The SDK sends its events to a receiver's @Subscribe methods.
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}
