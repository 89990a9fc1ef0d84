// Stand-in for the UC game SDK (sign-in and billing service), which is not rebuilt here.
package cn.gundam.sdk.shell.exception;

public class AliLackActivityException extends Exception {
}
