/*
 * Places a WeChat Pay unified order for a QR payment. unifiedOrder builds and signs the sorted
 * request, posts it as XML and returns the reply's root element. StartQrPay then reads
 * return_code, result_code and code_url from that element through text. StartQrPay returns at
 * once, and the listener is called once from the worker thread rather than the caller's, so a
 * listener that touches views must switch threads itself.
 */
package com.calmedor.generalpay.wechatqrpay;

import android.util.Log;

import com.calmedor.generalpay.GenneralPayListenner;
import com.calmedor.generalpay.GenneralPayListenner.GenerateOrderStatus;
import com.calmedor.mj.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * 微信扫码支付: 统一下单, 返回code_url。网络请求在新线程中进行, 结果也在该线程回调。
 */
public class WeChatQrPayCore {
	private static final String LOG_TAG = "WeChatQrPayCore";

	public static void StartQrPay(final WeChatQrPayParam param, final GenneralPayListenner listener) {
		new Thread() {
			public void run() {
				GenerateOrderStatus status = GenerateOrderStatus.ORDER_GEN_FAILED;
				String codeUrl = "";
				try {
					Element reply = unifiedOrder(param);
					// Unlike the Alipay check, these comparisons are case-sensitive. A missing
					// element reads as "", so the order simply fails.
					if (text(reply, "return_code").equals("SUCCESS")
							&& text(reply, "result_code").equals("SUCCESS")) {
						status = GenerateOrderStatus.ORDER_GEN_SUCCUCES;
						codeUrl = text(reply, "code_url");
					}
				} catch (Exception e) {
					Log.d(LOG_TAG, e.toString());
				}
				listener.OnPayResult(status, codeUrl);
			}
		}.start();
	}

	private static Element unifiedOrder(WeChatQrPayParam param) throws Exception {
		// The TreeMap keeps the XML elements in name order. sign is put in after signing, so it is
		// left out of its own content but still lands between product_id and spbill_create_ip in
		// the output.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("appid", WeChatQrPayConfig.APP_ID);
		params.put("mch_id", WeChatQrPayConfig.MCH_ID);
		params.put("body", param.body);
		params.put("nonce_str", param.nonce_str);
		params.put("notify_url", param.notify_url);
		params.put("out_trade_no", param.out_trade_no);
		params.put("product_id", param.product_id);
		params.put("spbill_create_ip", param.spbill_create_ip);
		params.put("total_fee", String.valueOf(param.total_fee));
		params.put("trade_type", param.trade_type);
		// The key is appended as "&key=" and the hex digest is uppercased, so content "a=1&b=2" is
		// hashed as "a=1&b=2&key=" followed by the key.
		params.put("sign", Utils.md5(Utils.getSignContent(params) + "&key="
				+ WeChatQrPayConfig.API_KEY).toUpperCase());

		StringBuilder xml = new StringBuilder("<xml>");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			xml.append("<").append(entry.getKey()).append("><![CDATA[").append(entry.getValue())
					.append("]]></").append(entry.getKey()).append(">");
		}
		xml.append("</xml>");
		String reply = Utils.httpPost(WeChatQrPayConfig.unifiedOrderUrl, "text/xml", xml.toString());
		Log.d(LOG_TAG, "reply: " + reply);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(reply.getBytes("UTF-8"))).getDocumentElement();
	}

	private static String text(Element xml, String name) {
		// getElementsByTagName searches all descendants, so the first match anywhere under the
		// root wins.
		return xml.getElementsByTagName(name).getLength() > 0
				? xml.getElementsByTagName(name).item(0).getTextContent() : "";
	}
}
