package com.calmedor.generalpay.aipay;

/**
 * Values here are placeholders; the real partner id and key must be supplied before any payment
 * request can succeed.
 */
public class AlipayConfig {
	// 合作身份者ID
	public static final String partner = "YOUR_PARTNER_ID";
	// 商户的MD5私钥
	public static final String key = "YOUR_MD5_KEY";
	public static final String input_charset = "utf-8";
	public static final String sign_type = "MD5";
	// 支付宝网关
	public static String gatewayUrl = "https://mapi.alipay.com/gateway.do";
	public static String notifyUrl = "http://pay.example/mj/payauth/alipay";
}
