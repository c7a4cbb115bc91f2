/*
 * Static settings for WeChat QR payments: app, merchant and key identifiers, the payment-result
 * notification address and the unified-order endpoint.
 */
package com.calmedor.generalpay.wechatqrpay;

public class WeChatQrPayConfig {
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String MCH_ID = "YOUR_MCH_ID";
    public static final String API_KEY = "YOUR_API_KEY";
    public static String notifyUrl = "http://pay.example/mj/payauth/tvweixinpay";
    // 统一下单接口
    public static String unifiedOrderUrl = "https://api.mch.weixin.qq.com/pay/unifiedorder";
}
