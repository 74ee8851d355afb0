// Stand-in for the QuickGame SDK's QGOrderInfo, which cannot be had here: the order a game
// fills in before pay().
package com.quickgame.android.sdk.bean;

/**
 * Keeps the order's fields, but only the order id and goods id can be read back, the two this
 * stub's pay reads.
 */
public class QGOrderInfo {
    private String productOrderId;
    private String orderSubject;
    private double amount;
    private String goodsId;
    private String extrasParams;
    private String callbackURL;

    public void setProductOrderId(String productOrderId) {
        this.productOrderId = productOrderId;
    }

    public void setOrderSubject(String orderSubject) {
        this.orderSubject = orderSubject;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public void setExtrasParams(String extrasParams) {
        this.extrasParams = extrasParams;
    }

    public void setCallbackURL(String callbackURL) {
        this.callbackURL = callbackURL;
    }

    public String getProductOrderId() {
        return productOrderId;
    }

    public String getGoodsId() {
        return goodsId;
    }
}
