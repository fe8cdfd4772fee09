/*
 * Tests VDCSHTTP's plain and socket requests, utilSocket reconnecting, and reading a servlet
 * request body, against local servers on free ports. The /echo context answers with the method,
 * the raw query and the URL-decoded body. It also keeps the raw body in the body field so a test
 * can compare the exact bytes the client sent.
 */
package vdcs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import vdcs.util.code.utilString;
import vdcs.util.net.utilSocket;

public class VDCSHTTPTest {
	private HttpServer server;
	private String url;
	private String body;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address, and the URL below reads
		// it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			// ISO-8859-1 maps each byte to one char, so body keeps the raw bytes as sent.
			body = utilString.toStreamString(ex.getRequestBody(), "ISO-8859-1");
			byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
					+ URLDecoder.decode(body, "UTF-8")).getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void getAndPostWithQueryAndFormTrees() {
		utilTree query = new utilTree();
		query.addItem("id", "7");
		utilTree form = new utilTree();
		form.addItem("name", "绿 茶");
		// With no form tree the request is a GET, and the empty body leaves the trailing space.
		assertEquals("GET id=7 ", VDCSHTTP.request(url, query, (utilTree) null));
		assertEquals("POST id=7 name=绿 茶", VDCSHTTP.request(url, query, form));
		// Nothing listens on port 1, so the refused connection yields an empty string.
		assertEquals("", VDCSHTTP.request("http://127.0.0.1:1/"));
	}

	@Test
	public void socketGetSendsNoBodyAndPostCountsBytes() throws Exception {
		ServerSocket raw = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		FutureTask<String> seen = new FutureTask<>(() -> {
			try (Socket s = raw.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				String first = in.readLine();
				// Skips the header lines up to the blank line that ends them.
				while (in.readLine().length() > 0) {
				}
				String after = in.readLine();
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n".getBytes("UTF-8"));
				// Headers and body are sent 300 ms apart, so the client must keep reading until
				// the Content-Length bytes arrive, not stop at the first read.
				Thread.sleep(300);
				s.getOutputStream().write("ok".getBytes("UTF-8"));
				return first + "|" + after;
			}
		});
		new Thread(seen).start();
		String get = "http://127.0.0.1:" + raw.getLocalPort() + "/p?a=1";
		String re = VDCSHTTP.requestSocket(get, "[get]");
		// The line after the header block must be empty, so the GET sends no body text.
		assertEquals("GET " + get + " HTTP/1.1|", seen.get(5, TimeUnit.SECONDS));
		assertTrue(re.contains("send=yes;") && re.endsWith("ok"));
		raw.close();
		// A host that can't be resolved leaves the ip in the load report empty.
		assertTrue(VDCSHTTP.requestSocket("http://no-such-host.invalid/x", "[get]").startsWith("load: ip=;"));

		VDCSHTTP.requestSocket(url, "name=绿茶");
		// The body must equal the platform-default bytes of the form text, unchanged and not
		// URL-encoded.
		assertEquals(new String("name=绿茶".getBytes(), "ISO-8859-1"), body);
	}

	@Test
	public void socketSendsAgainAfterAReconnect() throws Exception {
		// A backlog of 2 lets both connections wait unaccepted, since nothing here calls accept.
		try (ServerSocket raw = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
			utilSocket s = new utilSocket();
			s.setHost("127.0.0.1");
			s.setPort(raw.getLocalPort());
			for (int i = 0; i < 2; i++) {
				s.doConnect();
				s.doConnectSend();
				s.doSendBuffer("x");
				assertTrue(s.isSend());
				s.doDisconnect();
				assertFalse(s.isConnect());
			}
		}
	}

	@Test
	public void postContentJoinsTheRequestLines() {
		// The proxy answers getReader with fixed text and returns null for every other method.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> "getReader".equals(m.getName()) ? new BufferedReader(new StringReader("a=1\nb=2\r\n")) : null);
		// The lines are joined with CRLF, and no separator follows the last one.
		assertEquals("a=1\r\nb=2", VDCSHTTP.getPostContent(req));
	}
}
