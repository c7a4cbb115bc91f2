/*
 * Builds a form request for the Alipay gateway from an AliPayParam and the fixed AlipayConfig
 * values, signs it, posts it, and parses the XML reply with PayInfoHandler to get the QR picture
 * address. The whole round trip runs on the caller's thread. The listener is called once at the
 * end, either with success and the picture address or with failure and an empty string.
 */
package com.calmedor.generalpay.aipay;

import android.util.Log;

import com.calmedor.generalpay.GenneralPayListenner;
import com.calmedor.generalpay.GenneralPayListenner.GenerateOrderStatus;
import com.calmedor.mj.utils.Utils;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * 支付宝扫码支付: 生成预下单请求, 签名后发送到网关, 解析返回的二维码地址
 */
public class AlipayCore {
	private static final String LOG_TAG = "AlipayCore";

	public static void StartAliPay(AliPayParam param, GenneralPayListenner listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("service", param.service);
		params.put("partner", AlipayConfig.partner);
		params.put("_input_charset", AlipayConfig.input_charset);
		params.put("notify_url", param.notify_url);
		params.put("out_trade_no", param.out_trade_no);
		params.put("subject", param.subject);
		params.put("total_fee", String.valueOf(param.total_fee));
		params.put("product_code", param.product_code);
		params.put("alipay_ca_request", param.alipay_ca_request);
		// The signature is the lowercase MD5 of the sorted, non-empty fields followed directly by
		// the key. sign and sign_type are added only afterwards, so neither is part of the signed
		// text.
		params.put("sign", Utils.md5(Utils.getSignContent(params) + AlipayConfig.key));
		params.put("sign_type", AlipayConfig.sign_type);
		Log.d(LOG_TAG, "StartAliPay" + param);

		GenerateOrderStatus status = GenerateOrderStatus.ORDER_GEN_FAILED;
		String payParam = "";
		try {
			StringBuilder form = new StringBuilder();
			// HashMap order is arbitrary here, which does no harm because the signature was
			// computed on a sorted copy. A null value makes URLEncoder throw, and that ends as a
			// failed order.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				form.append(form.length() > 0 ? "&" : "").append(entry.getKey()).append("=")
						.append(URLEncoder.encode(entry.getValue(), AlipayConfig.input_charset));
			}
			String reply = Utils.httpPost(AlipayConfig.gatewayUrl,
					"application/x-www-form-urlencoded", form.toString());
			Log.d(LOG_TAG, "reply: " + reply);

			// PayInfoHandler比较localName, 解析器必须支持命名空间
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			PayInfoHandler handler = new PayInfoHandler();
			factory.newSAXParser().parse(new InputSource(new StringReader(reply)), handler);
			PayInfo payInfo = handler.getPayInfo();
			Log.d(LOG_TAG, payInfo.ToString());
			// Both checks ignore case. Anything else, including a network or parse exception,
			// leaves the failed status and an empty payParam.
			if (payInfo.getIsSuccess().equalsIgnoreCase("T")
					&& payInfo.getResultCode().equalsIgnoreCase("SUCCESS")) {
				status = GenerateOrderStatus.ORDER_GEN_SUCCUCES;
				payParam = payInfo.getPic();
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, e.toString());
		}
		listener.OnPayResult(status, payParam);
	}
}
