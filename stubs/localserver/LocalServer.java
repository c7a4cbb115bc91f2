package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.calmedor.generalpay.aipay.AlipayConfig;
import com.calmedor.generalpay.wechatqrpay.WeChatQrPayConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the outside servers the game talks to, on 127.0.0.1 at a free port, started by
 * whoever runs the app or the tests: it keeps every request it is sent (ACRA's crash form among
 * them) and answers it. Billing stand-ins: /gateway.do answers Alipay's precreate and
 * /pay/unifiedorder WeChat Pay's unified order, each checking the required fields and the MD5 sign
 * with the merchant's key; neither ever says an order is paid. Crash collection: /crash and
 * /session take a JSON report with appkey, uid and sig in the query, check the sig and keep it;
 * the library reaches them over TLS at address(), with the certificate of the build's test
 * keystore (javax.net.ssl.keyStore, which the tests also trust).
 */
public class LocalServer implements HttpHandler {

	public static class Request {
		public final String method;
		public final String path;
		public final String query;
		public final String body;

		Request(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + path + (query == null ? "" : "?" + query) + "\n" + body;
		}
	}

	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** The merchant keys the pay stand-ins check signs with. */
	public String alipayKey = AlipayConfig.key;
	public String wechatKey = WeChatQrPayConfig.API_KEY;
	private final HttpServer server;
	private final HttpsServer collection;

	private LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		collection = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		try {
			collection.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		collection.createContext("/", this);
		collection.start();
	}

	public static LocalServer start() throws IOException {
		return new LocalServer();
	}

	/** host:port of the collection server (TLS) */
	public String address() {
		return "127.0.0.1:" + collection.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
		collection.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
				exchange.getRequestURI().getRawQuery(), readBody(exchange.getRequestBody()));
		requests.add(request);
		byte[] reply = answer(request).getBytes("UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private String answer(Request request) throws IOException {
		if (request.path.equals("/gateway.do")) {
			return alipay(request);
		} else if (request.path.equals("/pay/unifiedorder")) {
			return wechat(request);
		} else if (request.path.equals("/crash") || request.path.equals("/session")) {
			return collect(request);
		}
		return "OK";
	}

	private String alipay(Request request) throws IOException {
		Map<String, String> params = new TreeMap<String, String>();
		for (String pair : request.body.split("&")) {
			int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String sign = params.remove("sign");
		params.remove("sign_type");
		String error = check(params, sign, "", alipayKey, "service", "partner", "_input_charset",
				"out_trade_no", "subject", "total_fee", "product_code");
		String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?><alipay>";
		if (error != null) {
			return head + "<is_success>F</is_success><error>" + error + "</error></alipay>";
		}
		String order = params.get("out_trade_no");
		// Alipay's precreate reply carries its own sign element; this stub sends sign_type MD5
		// with no sign, so nothing here can check a reply signature.
		return head + "<is_success>T</is_success><response><alipay><out_trade_no>" + order
				+ "</out_trade_no><pic_url>" + url("/alipay/qr/" + order + ".png") + "</pic_url><qr_code>"
				+ url("/alipay/pay/" + order) + "</qr_code><result_code>SUCCESS</result_code>"
				+ "</alipay></response><sign_type>MD5</sign_type></alipay>";
	}

	private String wechat(Request request) throws IOException {
		Map<String, String> params = new TreeMap<String, String>();
		try {
			NodeList fields = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(request.body.getBytes("UTF-8")))
					.getDocumentElement().getChildNodes();
			for (int i = 0; i < fields.getLength(); i++) {
				params.put(fields.item(i).getNodeName(), fields.item(i).getTextContent());
			}
		} catch (Exception e) {
			return "<xml><return_code>FAIL</return_code><return_msg>XML_FORMAT_ERROR</return_msg></xml>";
		}
		String sign = String.valueOf(params.remove("sign")).toLowerCase();
		String error = check(params, sign, "&key=", wechatKey, "appid", "mch_id",
				"nonce_str", "body", "out_trade_no", "total_fee", "spbill_create_ip", "notify_url",
				"trade_type");
		if (error != null) {
			return "<xml><return_code>FAIL</return_code><return_msg>" + error + "</return_msg></xml>";
		}
		// WeChat Pay's unified-order success reply also carries appid, mch_id, nonce_str,
		// prepay_id and a sign. This stub returns only the codes, trade_type and a code_url built
		// from out_trade_no.
		return "<xml><return_code>SUCCESS</return_code><return_msg>OK</return_msg>"
				+ "<result_code>SUCCESS</result_code><trade_type>NATIVE</trade_type>"
				+ "<code_url>weixin://wxpay/bizpayurl?pr=" + params.get("out_trade_no") + "</code_url></xml>";
	}

	private static String collect(Request request) throws IOException {
		Map<String, String> query = new TreeMap<String, String>();
		for (String pair : String.valueOf(request.query).split("&")) {
			int eq = pair.indexOf('=');
			query.put(pair.substring(0, Math.max(eq, 0)), pair.substring(eq + 1));
		}
		String sig = md5(String.format("_uri=%s&appkey=%s&uid=%s&request_body=%s",
				request.path.substring(1), query.get("appkey"), query.get("uid"), request.body));
		if (!sig.equals(query.get("sig"))) {
			return "{\"ret\":1,\"msg\":\"sig error\"}";
		}
		try {
			new JSONObject(request.body);
		} catch (JSONException e) {
			return "{\"ret\":2,\"msg\":\"body is not a JSON report\"}";
		}
		return "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"appkeyvalid\":"
				+ !query.get("appkey").isEmpty() + "}}";
	}

	/** null when every required field is there and the sign is MD5(sorted pairs + keyPrefix + key). */
	private static String check(Map<String, String> params, String sign, String keyPrefix,
			String key, String... required) throws IOException {
		for (String field : required) {
			if (params.get(field) == null || params.get(field).isEmpty()) {
				return "MISSING_" + field;
			}
		}
		StringBuilder content = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (!param.getValue().isEmpty()) {
				content.append(content.length() > 0 ? "&" : "").append(param.getKey()).append("=")
						.append(param.getValue());
			}
		}
		return md5(content + keyPrefix + key).equals(sign) ? null : "ILLEGAL_SIGN";
	}

	static String md5(String text) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			body.write(buffer, 0, n);
		}
		return body.toString("UTF-8");
	}
}
