/*
 * Starts the JDK HTTP server on a free loopback port with fixed handlers: a request echo, an HTML
 * snippet, and two RSS feeds, one of which has an item without a date. The tests run the http, net
 * and io blocks against these paths and compare the returned text, status and feed titles. url is
 * built once the server runs, from the port it actually bound.
 */
package de.galvimex.starface.module.core.runtime.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.galvimex.starface.module.core.model.VariableType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HTTP blocks and the feed reader against the JDK's HTTP server on loopback.
 */
class HttpBlocksTest {

	private static final String HTTP = "starface.net.http";

	private static HttpServer server;
	private static String url;

	@BeforeAll
	static void startHttpServer() throws IOException {
		// Port 0 lets the system choose a free port; backlog 0 leaves the queue length to the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// echoes method, query, a request header and the body
		server.createContext("/echo", exchange -> reply(exchange, 201, "text/plain", exchange.getRequestMethod() + " "
				+ exchange.getRequestURI().getQuery() + " " + exchange.getRequestHeaders().getFirst("X-Tag") + " "
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		server.createContext("/page", exchange -> reply(exchange, 200, "text/html", "<p>Temp: <b>21 C</b></p>"));
		server.createContext("/feed", exchange -> reply(exchange, 200, "application/rss+xml", """
				<?xml version="1.0" encoding="UTF-8"?>
				<rss version="2.0"><channel><title>PBX news</title><link>http://news.example.test</link><description>All news</description>
				<item><title>Old</title><link>http://news.example.test/1</link><description>first</description><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate></item>
				<item><title>New</title><link>http://news.example.test/2</link><description>second</description><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate></item>
				</channel></rss>"""));
		server.createContext("/undated", exchange -> reply(exchange, 200, "application/rss+xml", """
				<?xml version="1.0" encoding="UTF-8"?>
				<rss version="2.0"><channel><title>Notes</title><link>http://news.example.test</link><description>Some undated</description>
				<item><title>Undated</title><link>http://news.example.test/3</link><description>third</description></item>
				<item><title>Dated</title><link>http://news.example.test/4</link><description>fourth</description><pubDate>Wed, 03 Jan 2024 10:00:00 GMT</pubDate></item>
				</channel></rss>"""));
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopHttpServer() {
		server.stop(0);
	}

	/**
	 * Sends status, content type and body. The length header is the byte count of the UTF-8 body,
	 * not its char count, and close ends the exchange.
	 */
	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@Test
	void postRequestWithParametersHeadersAndBody() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// The same map serves as URL parameters and as request headers, so X-Tag=t1 appears in
			// the query and t1 in the header. The response stream is then read as text.
			flow.param("url", VariableType.STRING).param("headers", VariableType.MAP)
					.call(HTTP, "CreateHttpUrlWithParams").ref("requestUrl", "url").ref("params", "headers").out("createdUrl", "target")
					.then(HTTP, "CreateStringEntity").in("content", "hello").out("stringEntity", "entity")
					.then(HTTP, "HttpRequest").in("method", "POST").ref("url", "target").ref("httpEntity", "entity")
					.ref("httpHeaders", "headers").out("responseStream", "stream").out("httpStatusCode", "status")
					.then("starface.io", "ReadFromStream").ref("inputStream", "stream").out("text", "text");

			Map<String, Object> out = flow.run(Map.of("url", url + "/echo", "headers", Map.of("X-Tag", "t1")));

			// The echo answers with 201, so the status must come from the response rather than
			// being assumed.
			assertEquals(201, ((Number) out.get("status")).intValue());
			// The echo joins method, query, X-Tag header and body with spaces: POST X-Tag=t1 t1
			// hello.
			assertEquals("POST X-Tag=t1 t1 hello", out.get("text"));
		}
	}

	@Test
	void valueFromPageAndEntriesFromFeed() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// HttpGetValue returns the text between the two patterns: 21 C from <p>Temp: <b>21
			// C</b></p>.
			flow.call("starface.net", "HttpGetValue").in("url", url + "/page").in("beforePattern", "<b>").in("afterPattern", "</b>")
					.out("value", "temperature")
					.then("starface.net", "FetchFeed2").in("url", url + "/feed").out("feedTitle", "title").out("feedTitles", "titles")
					.out("success", "read");

			Map<String, Object> out = flow.run();

			assertEquals("21 C", out.get("temperature"));
			assertEquals(true, out.get("read"));
			assertEquals("PBX news", out.get("title"));
			// Titles come newest first: New, the later item, comes before Old, though Old is first
			// in the feed.
			assertEquals(List.of("New", "Old"), out.get("titles"));
		}
	}

	@Test
	void feedEntriesWithoutADateComeLast() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			flow.call("starface.net", "FetchFeed2").in("url", url + "/undated").out("feedTitles", "titles").out("success", "read");

			Map<String, Object> out = flow.run();

			assertEquals(true, out.get("read"));
			// The undated item comes after the dated one, though it is first in the feed.
			assertEquals(List.of("Dated", "Undated"), out.get("titles"));
		}
	}
}
