/*
 * Runs the HTTP layer against a loopback server that echoes each request's method and decoded
 * query or body. Inquiry tests attach a recording listener, run the request, then poll while
 * idling the main looper until the listener records done or an error. Handler tests feed canned
 * responses straight to each parser. The last test checks MFooHttpCall's callback order for a 2xx
 * and a 500 answer.
 */
package com.fendatra.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fendatra.TestApp;
import com.fendatra.handler.BasicHandler;
import com.fendatra.handler.GsonHandler;
import com.fendatra.handler.JsonHandler;
import com.fendatra.handler.XmlHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import mobi.ixtevan.foolib.rest.HttpRequestCompleted;
import mobi.ixtevan.foolib.rest.MFooHttpCall;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.HttpVersion;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.Attributes;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class HttpTest {

	private HttpServer server;
	private String base;

	/** Answers "METHOD query-or-body", both decoded as UTF-8; /fail answers 500. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				// Reads the whole body before answering; the loop ends when read returns -1 (or
				// 0).
				for (int n; (n = in.read(b)) > 0;) body.write(b, 0, n);
				// GET echoes the raw query, other methods the body; a GET without a query gives
				// null, which String.valueOf turns into the text "null".
				String raw = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery() : body.toString("UTF-8");
				// Decoding lets tests compare with plain values such as "GET a=1&b=2"; out.length
				// is the UTF-8 byte count, so the declared length stays right for non-ASCII text.
				byte[] out = (ex.getRequestMethod() + " " + URLDecoder.decode(String.valueOf(raw), "UTF-8")).getBytes("UTF-8");
				ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 500 : 200, out.length);
				ex.getResponseBody().write(out);
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Records which callbacks fired: done keeps the handler that parsed the response, failed the
	 * inquiry that erred.
	 */
	static class Recorder implements InquiryListener<String> {
		boolean started;
		ResponseHandler<String> done;
		Inquiry<String> failed;

		public void onRequestStart(Inquiry<String> inquiry) { started = true; }
		public void onRequestDone(Inquiry<String> inquiry, ResponseHandler<String> handler) { done = handler; }
		public void onRequestError(Inquiry<String> inquiry) { failed = inquiry; }
	}

	private Recorder run(Inquiry<String> inquiry) throws Exception {
		Recorder r = new Recorder();
		inquiry.setListener(r);
		// Each run gets its own client and a BasicHandler, which is why done can be cast to
		// BasicHandler to read the body.
		inquiry.setHttpClient(new DefaultHttpClient()).setResponseHandler(new BasicHandler());
		inquiry.run();
		// Polls at most 500 times at 10 ms, about 5 s, idling the main looper each time so queued
		// callbacks run, and stops once done or failed is set.
		for (int i = 0; i < 500 && r.done == null && r.failed == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The start callback must fire whether the request succeeds or fails.
		assertTrue(r.started);
		return r;
	}

	@Test
	public void inquiryGetAndPostHandTheListenerTheResult() throws Exception {
		// The URL already carries a=1, and the added b=2 is joined with '&'; the lower-case method
		// "get" is accepted.
		Recorder get = run((Inquiry<String>) new Inquiry<String>().setUrl(base + "/p?a=1").setMethod("get").addParam("b", "2"));
		assertEquals("GET a=1&b=2", ((BasicHandler) get.done).getResponse());

		// The non-ASCII parameter comes back intact only if it was sent and decoded as UTF-8.
		Recorder post = run((Inquiry<String>) new Inquiry<String>().setUrl(base + "/p").setMethod(BaseInquiry.TYPE_POST)
				.addParam("name", "\u0633\u0627\u0631\u0629"));
		assertEquals("POST name=\u0633\u0627\u0631\u0629", ((BasicHandler) post.done).getResponse());
	}

	@Test
	public void inquiryReportsAnErrorWhenItFails() throws Exception {
		// With the server stopped the port is closed, so the connection fails: the error callback
		// gets an exception and done stays null.
		int port = server.getAddress().getPort();
		server.stop(0);
		Recorder r = run((Inquiry<String>) new Inquiry<String>().setUrl("http://127.0.0.1:" + port + "/").setMethod("get"));
		assertNull(r.done);
		assertNotNull(r.failed.getException());

		// "put" is not an accepted method, and the failure message names setMethod.
		Recorder noMethod = run((Inquiry<String>) new Inquiry<String>().setUrl(base).setMethod("put"));
		assertTrue(noMethod.failed.getException().getMessage().contains("setMethod"));
	}

	/**
	 * A canned 200 response with a UTF-8 body, so the parsers run without a network.
	 */
	private static BasicHttpResponse response(String body) throws Exception {
		BasicHttpResponse r = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		r.setEntity(new StringEntity(body, "UTF-8"));
		return r;
	}

	/**
	 * Field names match the JSON keys, which is how Gson fills them.
	 */
	public static class Item {
		String name;
		int age;
	}

	@Test
	public void handlersParseTheirFormats() throws Exception {
		BasicHandler basic = new BasicHandler();
		basic.handleResponse(response("plain \u0645"));
		assertEquals("plain \u0645", basic.getResponse());

		// A one-element array lets the anonymous class hand back the parsed object, since it can
		// only capture final locals.
		final JSONObject[] json = new JSONObject[1];
		new JsonHandler() {
			public void parse(String response) throws Exception { json[0] = new JSONObject(response); }
		}.handleResponse(response("{\"status\":\"success\",\"n\":3}"));
		assertEquals(3, json[0].getInt("n"));

		// The empty body makes an anonymous subclass, so List<Item> is recorded in its generic
		// superclass at run time.
		GsonHandler<List<Item>> gson = new GsonHandler<List<Item>>() {};
		gson.handleResponse(response("[{\"name\":\"Rami\",\"age\":30}]"));
		assertEquals("Rami", gson.getResult().get(0).name);
		assertEquals(30, gson.getResult().get(0).age);

		final List<String> seen = new ArrayList<String>();
		XmlHandler xml = new XmlHandler() {
			public void fendatraStart(String uri, String localName, String qName, Attributes attributes) {
				if (qName.equals("user")) seen.add("id=" + attributes.getValue("id"));
			}
			public void fendatraEnd(String uri, String localName, String qName) {
				// getInt, getBoolean and getLong read the text of the element just closed, with
				// the argument as default: " 5" has a leading space and fails to parse, so getLong
				// gives 7, while TRUE reads as true.
				if (qName.equals("age")) seen.add("age=" + getInt(-1));
				if (qName.equals("online")) seen.add("online=" + getBoolean());
				if (qName.equals("bad")) seen.add("bad=" + getLong(7));
				if (qName.equals("name")) seen.add(get());
			}
		};
		xml.handleResponse(response("<?xml version=\"1.0\"?><user id=\"9\"><name>\u0647\u0627\u0646\u064A</name><age>41</age><online>TRUE</online><bad> 5</bad></user>"));
		// The start of user is seen before the ends of its children, which follow in document
		// order.
		assertEquals("[id=9, \u0647\u0627\u0646\u064A, age=41, online=true, bad=7]", seen.toString());
	}

	/**
	 * <b> is never closed, so parsing fails, and the handler surfaces that as a RuntimeException.
	 */
	@Test(expected = RuntimeException.class)
	public void xmlHandlerRejectsMalformedXml() throws Exception {
		new XmlHandler() {
			public void fendatraStart(String uri, String localName, String qName, Attributes attributes) { }
			public void fendatraEnd(String uri, String localName, String qName) { }
		}.handleResponse(response("<a><b></a>"));
	}

	@Test
	public void fooHttpCallReportsSuccessAndFailure() throws Exception {
		final List<String> calls = new ArrayList<String>();
		HttpRequestCompleted callback = new HttpRequestCompleted() {
			public void onSuccess(String response, int code, String message) { calls.add(code + " " + response); }
			public void onFailure(int code, String message) { calls.add("failed " + code); }
			public void alwaysDo() { calls.add("always"); }
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("report", "{\"a\":1}"));
		MFooHttpCall call = new MFooHttpCall();
		// Keeps the report parameter out of the log.
		call.suppressURLPrint();
		// Both calls send the same params; /r answers 200 and /fail answers 500, and alwaysDo
		// follows each outcome, giving the four entries checked below.
		call.HttpGet(base + "/r", null, params, callback);
		call.HttpGet(base + "/fail", null, params, callback);
		assertEquals("[200 GET report={\"a\":1}, always, failed 500, always]", calls.toString());
	}
}
