/*
 * Drives the pay screen under Robolectric against a LocalServer. Before each test both gateway
 * URLs are pointed at the server and an MJActivity is set up. Each test then opens
 * GenneralPaySelectActivity with a price and an order id and presses a pay button. It checks what
 * reached the server, what was logged to Unity and whether the screen closed. The last test checks
 * PayInfoHandler on its own.
 */
package com.calmedor.generalpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageButton;

import com.calmedor.generalpay.aipay.AlipayConfig;
import com.calmedor.generalpay.aipay.PayInfoHandler;
import com.calmedor.generalpay.wechatqrpay.WeChatQrPayConfig;
import com.calmedor.mj.MJActivity;
import com.calmedor.mj.MJActivityTest;
import com.calmedor.mj.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class GenneralPaySelectActivityTest {
	private LocalServer server;

	@Before
	public void startServers() throws Exception {
		server = LocalServer.start();
		// gatewayUrl and unifiedOrderUrl are static and not final, so pointing them here affects
		// every payment made in the test.
		AlipayConfig.gatewayUrl = server.url("/gateway.do");
		WeChatQrPayConfig.unifiedOrderUrl = server.url("/pay/unifiedorder");
		// The MJActivity is set up first so that code reaching the app through MJActivity runs as
		// it does in the game.
		Robolectric.buildActivity(MJActivity.class).setup();
	}

	@After
	public void stopServers() {
		server.stop();
	}

	/** Opens the pay screen as Unity does and presses one of its buttons. */
	public static GenneralPaySelectActivity pay(int price, String orderId, int button)
			throws InterruptedException {
		// The extras ximiPrice and orderId carry the order the way Unity passes it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenneralPaySelectActivity.class)
				.putExtra("ximiPrice", price).putExtra("orderId", orderId);
		GenneralPaySelectActivity activity = Robolectric
				.buildActivity(GenneralPaySelectActivity.class, intent).setup().get();
		((ImageButton) activity.findViewById(button)).performClick();
		// Polls for up to 100 × 100 ms, about ten seconds, because the payment may finish on
		// another thread. The activity is returned either way, so callers assert isFinishing
		// themselves.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(100);
		}
		return activity;
	}

	private static List<String> unity() {
		// Messages sent to Unity are read back from the log tagged "Unity".
		return MJActivityTest.logs("Unity");
	}

	@Test
	public void payScreenReadsTheOrderAndShowsBothButtons() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenneralPaySelectActivity.class)
				.putExtra("ximiPrice", 6).putExtra("orderId", "MJ1");
		GenneralPaySelectActivity activity = Robolectric
				.buildActivity(GenneralPaySelectActivity.class, intent).setup().get();
		assertEquals(6, activity.ximiPrice);
		assertEquals("MJ1", activity.orderId);
		assertTrue(activity.findViewById(R.id.alipay_button).isShown());
		assertTrue(activity.findViewById(R.id.wechatpay_button).isShown());
	}

	@Test
	public void alipayOrderSendsTheQrPictureToUnity() throws Exception {
		assertTrue(pay(6, "MJ20261212A", R.id.alipay_button).isFinishing());
		// The picture URL appears with each "/" written as "\/", because the JSON encoding of the
		// message escapes slashes.
		assertTrue(unity().contains("MainLoop.AndroidCallUnityFuntion({\"function\":"
				+ "\"ShowAliPayQRCodeCallBack\",\"value\":\"" + server.url("/alipay/qr/MJ20261212A.png")
						.replace("/", "\\/") + "\"})"));
		// Wrapping the body in & matches only a whole field, so total_fee=60 would not pass for a
		// price of 6.
		assertTrue(("&" + server.requests.get(0).body + "&").contains("&total_fee=6&"));
	}

	@Test
	public void wechatOrderSavesAQrCodeOfTheCodeUrl() throws Exception {
		assertTrue(pay(6, "MJ20261212W", R.id.wechatpay_button).isFinishing());
		// The same price of 6 reaches the WeChat request as 600, while the Alipay form carries 6.
		assertTrue(server.requests.get(0).body.contains("<total_fee><![CDATA[600]]></total_fee>"));
		String message = unity().get(unity().size() - 1);
		// The JSON is taken from between the first '(' and the final ')' of the MainLoop call.
		JSONObject call = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
		assertEquals("ShowWeChatQRCodeCallBack", call.getString("function"));
		String path = MJActivity.getInstance().getExternalFilesDir(null).getPath() + "/qr_code.png";
		assertEquals("file:///" + path, call.getString("value"));

		// The saved PNG must be 400 by 400 pixels and must decode with ZXing back to the code_url
		// for this order.
		Bitmap png = BitmapFactory.decodeFile(path);
		assertEquals(400, png.getWidth());
		assertEquals(400, png.getHeight());
		int[] pixels = new int[400 * 400];
		png.getPixels(pixels, 0, 400, 0, 0, 400, 400);
		BinaryBitmap qr = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(400, 400, pixels)));
		assertEquals("weixin://wxpay/bizpayurl?pr=MJ20261212W", new QRCodeReader().decode(qr).getText());
	}

	@Test
	public void refusedOrdersSendNothingToUnityAndCloseTheScreen() throws Exception {
		// With other keys on the server, both orders are refused. Each order still makes exactly
		// one request, closes the screen and sends nothing to Unity.
		server.alipayKey = "another key";
		server.wechatKey = "another key";
		int before = unity().size();
		assertTrue(pay(6, "MJ-R1", R.id.alipay_button).isFinishing());
		assertTrue(pay(6, "MJ-R2", R.id.wechatpay_button).isFinishing());
		assertEquals(2, server.requests.size());
		assertEquals(before, unity().size());
	}

	@Test
	public void unreachableGatewayFailsTheOrder() throws Exception {
		// With the server stopped the POST throws, and AlipayCore turns that into a failed order.
		server.stop();
		int before = unity().size();
		assertTrue(pay(6, "MJ-U1", R.id.alipay_button).isFinishing());
		assertEquals(before, unity().size());
	}

	@Test
	public void replyWithoutIsSuccessReadsAsFailed() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		PayInfoHandler handler = new PayInfoHandler();
		// The factory is namespace-aware like the one in AlipayCore. Without is_success the
		// handler reports F, but pic_url is still read from the nested element.
		factory.newSAXParser().parse(new InputSource(new StringReader("<alipay><response><alipay>"
				+ "<result_code>SUCCESS</result_code><pic_url>http://x/qr.png</pic_url></alipay></response></alipay>")),
				handler);
		assertEquals("F", handler.getPayInfo().getIsSuccess());
		assertEquals("http://x/qr.png", handler.getPayInfo().getPic());
	}
}
