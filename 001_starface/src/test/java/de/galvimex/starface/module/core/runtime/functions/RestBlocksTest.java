/*
 * Tests the REST client blocks against a JDK HttpServer on a free loopback port. The server gives
 * out tokens only after a nonce login sent with header X-Version 2. Any request that is refused
 * falls back to status 401 with an empty body. A path it has no JSON for gets 404. Issued nonces
 * and tokens live in static concurrent sets that all tests share. A test can therefore invalidate
 * every token at once by clearing TOKENS, and a token object can be made up that the server never
 * issued.
 */
package de.galvimex.starface.module.core.runtime.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.galvimex.starface.db.helpers.EncryptionUtils;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.functions.starfaceRest.AcquireAuthToken.AuthTokenWithHost;
import de.starface.rest.common.model.Login;
import de.starface.rest.redirects.model.RedirectPhoneNumberDestination;
import de.starface.rest.redirects.model.RedirectTimeoutTrigger;
import de.starface.rest.redirects.model.Redirection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST client blocks against a stand-in of the PBX's REST server on loopback. It hands out a
 * nonce, accepts a login whose secret EncryptionUtils.buildModuleRestLogin made from that nonce and
 * the user's password, and answers requests that carry a token it gave with the JSON set for their
 * path.
 */
class RestBlocksTest {

	/**
	 * Namespace given with each block name to BlockFlow.call.
	 */
	private static final String REST = "starface.rest";
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Only user "api" can log in. The user name is read from the login secret, up to its first
	 * colon.
	 */
	private static final Map<String, String> PASSWORDS = Map.of("api", "api-pw");
	/**
	 * Keyed by request path without a trailing slash. The redirect JSON tags its trigger and
	 * destination with a "type" field. The test expects the client to read these as
	 * RedirectTimeoutTrigger and RedirectPhoneNumberDestination.
	 */
	private static final Map<String, String> ANSWERS = Map.of(
			"/rest/users/7", "{\"id\":7,\"login\":\"0007\",\"email\":\"anna@example.test\",\"familyName\":\"Berg\"}",
			"/rest/redirects", "[{\"id\":\"r1\",\"phoneNumber\":\"0711\",\"enabled\":true,\"groupNumber\":false,"
					+ "\"redirectTrigger\":{\"type\":\"timeout\",\"timeout\":20},"
					+ "\"redirectDestination\":{\"type\":\"phoneNumber\",\"phoneNumber\":\"0160\"}}]");
	/**
	 * The handler runs on the server's thread while tests clear TOKENS, so both sets come from
	 * ConcurrentHashMap.
	 */
	private static final Set<String> NONCES = ConcurrentHashMap.newKeySet();
	private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
	private static HttpServer server;
	private static String url;

	@BeforeAll
	static void startRestServer() throws IOException {
		// Port 0 lets the system pick a free port. url is built only after start, from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One context for "/rest/" catches every path below it, so answer does all the routing.
		server.createContext("/rest/", RestBlocksTest::answer);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopRestServer() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		// Drops one trailing slash, so "/rest/users/7/" still matches its ANSWERS key.
		String path = exchange.getRequestURI().getPath().replaceAll("/$", "");
		// These defaults stand unless a branch below succeeds. A bad login, or a token that is
		// missing or unknown, therefore gets 401 with no body.
		int status = 401;
		String body = "";
		if (path.equals("/rest/login") && exchange.getRequestMethod().equals("GET")) {
			String nonce = UUID.randomUUID().toString();
			NONCES.add(nonce);
			status = 200;
			body = "{\"nonce\":\"" + nonce + "\"}";
		} else if (path.equals("/rest/login")) {
			Login login = JSON.readValue(exchange.getRequestBody(), Login.class);
			String user = login.getSecret().substring(0, login.getSecret().indexOf(':'));
			// The conditions are checked in order. The version header is checked before the nonce
			// is removed, so a request with the wrong version does not use up the nonce. Removing
			// the nonce on success makes each nonce good for one login only.
			if ("2".equals(exchange.getRequestHeaders().getFirst("X-Version")) && NONCES.remove(login.getNonce())
					&& PASSWORDS.containsKey(user)
					&& login.getSecret().equals(EncryptionUtils.buildModuleRestLogin(user, login.getNonce(), PASSWORDS.get(user)))) {
				String token = UUID.randomUUID().toString();
				TOKENS.add(token);
				status = 200;
				body = "{\"token\":\"" + token + "\"}";
			}
		} else if (TOKENS.contains(String.valueOf(exchange.getRequestHeaders().getFirst("authToken")))) {
			status = ANSWERS.containsKey(path) ? 200 : 404;
			body = ANSWERS.getOrDefault(path, "");
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		// A length of -1 tells HttpExchange that no body follows. Writing the empty array is then
		// harmless, and close ends the exchange.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@Test
	void loginAndReadUser() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// The token output becomes the authToken input of the user request. The user object
			// then goes into UserReadLens, which reads its "email" property.
			flow.call(REST, "AcquireAuthToken").in("username", "api").in("password", "api-pw").in("serverUrl", url).out("authToken", "token")
					.then(REST, "GetUserRequest").in("userId", 7).ref("authToken", "token").out("user", "user").out("httpStatusCode", "status")
					.then(REST, "UserReadLens").ref("user", "user").in("userPropertyName", "email").out("userPropertyValue", "email");

			Map<String, Object> out = flow.run();

			// The status is read as a Number, so the check holds whether the block gives an int or
			// a long.
			assertEquals(200, ((Number) out.get("status")).intValue());
			assertEquals("anna@example.test", out.get("email"));
		}
	}

	@Test
	void expiredTokenIsRenewedOnce() throws Exception {
		try (BlockFlow login = new BlockFlow(); BlockFlow redirects = new BlockFlow()) {
			login.call(REST, "AcquireAuthToken").in("username", "api").in("password", "api-pw").in("serverUrl", url).out("authToken", "token");
			Object token = login.run().get("token");
			// Clearing the set invalidates the token that was just issued. The redirect request's
			// first try then gets 401.
			TOKENS.clear();
			redirects.param("token", VariableType.OBJECT)
					.call(REST, "GetRedirectListRequest").in("userId", 7).ref("authToken", "token").out("redirectObject", "redirects")
					.out("httpStatusCode", "status");

			Map<String, Object> out = redirects.run(Map.of("token", token));

			// A 200 can only come from a retried request. That means the block logged in again
			// with the credentials carried in the token object and got a new token.
			assertEquals(200, ((Number) out.get("status")).intValue());
			Redirection redirection = (Redirection) ((List<?>) out.get("redirects")).get(0);
			assertEquals(20, ((RedirectTimeoutTrigger) redirection.getRedirectTrigger()).getTimeout());
			assertInstanceOf(RedirectPhoneNumberDestination.class, redirection.getRedirectDestination());
		}
	}

	/**
	 * A request whose token is refused and cannot be renewed reports the refusal; it used to fail
	 * on the missing response instead.
	 */
	@Test
	void refusedRequestReportsItsStatus() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			flow.param("token", VariableType.OBJECT)
					.call(REST, "GetUserRequest").in("userId", 7).ref("authToken", "token").out("user", "user").out("httpStatusCode", "status");

			// "stale" was never issued and "wrong-pw" does not match PASSWORDS. The request and
			// the login that would renew it are both refused, so 401 from the default branch
			// reaches the status output and no user is set.
			Map<String, Object> out = flow.run(Map.of("token", new AuthTokenWithHost(url, "stale", "api", "wrong-pw")));

			assertEquals(401, ((Number) out.get("status")).intValue());
			assertNull(out.get("user"));
		}
	}
}
