package com.calmedor.generalpay.wechatqrpay;

/**
 * Field names match the payment API's request keys, so they are kept in snake_case rather than
 * renamed.
 */
public class WeChatQrPayParam {
    public String body;         // 商品或支付单简要描述
    public String nonce_str;    // 随机字符串
    public String notify_url;   // 支付结果通知地址
    public String out_trade_no; // 订单号
    public String product_id;   // 商品id
    public String spbill_create_ip; //终端IP
    /**
     * Amount is an int, so it holds a whole-unit count with no fractional part.
     */
    public int total_fee;       //订单金额
    public String trade_type;   // 交易类型
}
