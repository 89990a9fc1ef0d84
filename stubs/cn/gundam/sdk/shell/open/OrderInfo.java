// Stand-in for the UC game SDK (sign-in and billing service), which is not rebuilt here.
// An order the SDK made for a payment.
package cn.gundam.sdk.shell.open;

public class OrderInfo {
    private final String orderId;
    private final float orderAmount;
    private final String payWay;

    public OrderInfo(String orderId, float orderAmount, String payWay) {
        this.orderId = orderId;
        this.orderAmount = orderAmount;
        this.payWay = payWay;
    }

    public String getOrderId() {
        return orderId;
    }

    public float getOrderAmount() {
        return orderAmount;
    }

    public String getPayWay() {
        return payWay;
    }
}
