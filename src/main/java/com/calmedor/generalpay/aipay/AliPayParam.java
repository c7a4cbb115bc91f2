/*
 * Carries the request fields for an Alipay order, filled in by the payment screen before
 * AlipayCore.StartAliPay is called.
 */
package com.calmedor.generalpay.aipay;

public class AliPayParam {
	public String service ;
	public String subject; //商品的标题/交易标题/订单标题/订单关键字等。
	public String out_trade_no;
	public String alipay_ca_request;
	public int total_fee;//订单总金额，单位为元。
	public String product_code;//销售产品码，与支付宝签约的产品码名称。
	public String notify_url;//支付宝服务器主动通知商户网站里指定的页面http 路径。
	
	/**
	 * Joins every field as name=value, each preceded by three spaces; unset strings print as null,
	 * e.g. "   service=null".
	 */
	@Override
	public String toString() {
		String text = "";
		text+=("   service="+service);
		text+=("   subject="+subject);
		text+=("   out_trade_no="+out_trade_no);
		text+=("   alipay_ca_request="+alipay_ca_request);
		text+=("   total_fee="+total_fee);
		text+=("   product_code="+product_code);
		text+=("   notify_url="+notify_url);
		return text;
	}


	
}
