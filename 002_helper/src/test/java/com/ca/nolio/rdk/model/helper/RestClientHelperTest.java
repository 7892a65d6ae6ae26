/*
 * Drives RestClientHelper against a JDK HttpServer on a free loopback port, started once before
 * the tests and stopped after them. Its one handler stores each request's method, raw path and
 * query, headers and UTF-8 body in static fields, which each test reads right after its call, so
 * only one request may be in flight at a time. The answer depends on the request: /text gets an
 * ISO-8859-1 body, /ntlm without Authorization gets a 401 NTLM challenge, HEAD gets 200 with no
 * body, and anything else gets 201 with "done". One test uses a bare ServerSocket to see whether
 * the helper closes the connection.
 */
package com.ca.nolio.rdk.model.helper;

import static com.ca.nolio.rdk.template.helper.TemplateHelpersTest.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.nolio.rdk.dto.Authentication;
import com.ca.nolio.rdk.dto.HttpMethod;
import com.ca.nolio.rdk.dto.HttpRDKResponse;
import com.ca.nolio.rdk.dto.RDKHeader;
import com.ca.nolio.rdk.dto.RequestParameter;
import com.ca.nolio.rdk.dto.RestBodyContent;
import com.ca.nolio.rdk.dto.RestCallAction;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RestClientHelperTest {

	private static HttpServer server;
	private static String base;
	/** What the server saw of the last request. */
	private static String method, uri, body;
	private static Headers headers;
	/**
	 * Non-ASCII letters and a line break, all of which ISO-8859-1 can hold, so both charset and
	 * newline handling show.
	 */
	private static final String TEXT = "gr\u00f6\u00dfe\nzwei";

	private final RestClientHelper helper = new RestClientHelper();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the OS pick a free port; base is built from it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			// Raw forms keep the percent-encoding so tests compare encoded text; a request without
			// a query records "?null".
			uri = exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery();
			headers = exchange.getRequestHeaders();
			final ByteArrayOutputStream received = new ByteArrayOutputStream();
			final InputStream in = exchange.getRequestBody();
			for (int b; (b = in.read()) != -1;) {
				received.write(b);
			}
			body = new String(received.toByteArray(), StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Answer", "yes");
			final boolean text = uri.startsWith("/text");
			// The declared charset matches the bytes sent, so a client that honours it decodes
			// TEXT back unchanged.
			exchange.getResponseHeaders().add("Content-Type", text ? "text/plain; charset=ISO-8859-1" : "text/plain; charset=UTF-8");
			final byte[] answer = (text ? TEXT : "done").getBytes(text ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
			// The first NTLM request gets the challenge; the retry carrying Authorization falls
			// through to the 201 branch.
			if (uri.startsWith("/ntlm") && headers.getFirst("Authorization") == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
				exchange.sendResponseHeaders(401, -1);
			} else if ("HEAD".equals(method)) {
				exchange.sendResponseHeaders(200, -1);
			} else {
				// 201 rather than 200 shows that a request reached this branch and was not a HEAD.
				exchange.sendResponseHeaders(201, answer.length);
				exchange.getResponseBody().write(answer);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static RestCallAction action(final String url, final RestBodyContent content) {
		final RestCallAction action = new RestCallAction();
		action.setRequestURI(url);
		action.setTimeout(5);
		action.setBodyContent(content);
		// The value "a b/c" holds a space and a slash to test encoding; username and password are
		// what basic credentials are built from.
		action.setInputParamList(Arrays.asList(param("Item Id", "a b/c"), param("Tag", "t 1"), param("username", "bob"),
				param("password", "pw")));
		return action;
	}

	/**
	 * Compares names ignoring case.
	 */
	private static String header(final HttpRDKResponse response, final String name) {
		for (final RDKHeader header : response.getHeaders()) {
			if (header.getHeader().equalsIgnoreCase(name)) {
				return header.getValue();
			}
		}
		return null;
	}

	@Test
	public void urlParametersFillTheUrlAndHeaders() throws Exception {
		// The header value is a placeholder; the assertion expects it filled as plain "t 1".
		final Map<String, String> sent = new HashMap<String, String>(Collections.singletonMap("X-Tag", "${Tag}"));
		final RestCallAction action = action(base + "/items/${Item Id}", null);

		final HttpRDKResponse response = helper.callCustomMethodWithUrlParameters(HttpMethod.GET, Authentication.NONE,
				action.getInputParamList(), action.getRequestURI(), 5, sent);

		assertEquals("GET", method);
		// ${Item Id} becomes a%20b%2Fc in the path; Tag, unused in the URL, goes to the query
		// form-encoded as t+1, while username and password stay out.
		assertEquals("/items/a%20b%2Fc?Tag=t+1", uri);
		assertEquals("t 1", headers.getFirst("X-Tag"));
		assertEquals(201, response.getStatusCode());
		assertEquals("done", response.getBody());
		assertEquals("yes", header(response, "X-Answer"));
	}

	@Test
	public void rawBodyIsFilledButCredentialsAreLeftAlone() throws Exception {
		final RestBodyContent content = new RestBodyContent();
		content.setRawRequest("{\"item\":\"${Item Id}\",\"pw\":\"${password}\"}");
		content.setContentType("application/json");
		content.setEncoding("gzip");
		content.setHeaders(Collections.singletonList(new RDKHeader("X-Tag", "fixed")));

		helper.callCustomMethodWithBodyContent(action(base + "/items", content), HttpMethod.POST, Authentication.NONE);

		assertEquals("POST", method);
		// Only ${Item Id} is filled, unencoded, and ${password} stays literal.
		assertEquals("{\"item\":\"a b/c\",\"pw\":\"${password}\"}", body);
		assertEquals("application/json", headers.getFirst("Content-Type"));
		assertEquals("gzip", headers.getFirst("Accept-Encoding"));
		assertEquals("fixed", headers.getFirst("X-Tag"));
	}

	@Test
	public void urlParametersFollowAQueryTheUrlAlreadyHas() throws Exception {
		// The URL already has a query, so Tag joins it with "&" and not a second "?".
		helper.callCustomMethodWithUrlParameters(action(base + "/items/${Item Id}?fixed=1", null), HttpMethod.GET, Authentication.NONE);

		assertEquals("/items/a%20b%2Fc?fixed=1&Tag=t+1", uri);
	}

	@Test
	public void rawAndFormBodiesGoOutInUtf8() throws Exception {
		// The euro sign is three UTF-8 bytes, which form encoding turns into %E2%82%AC.
		helper.callCustomClient(base + "/raw", HttpMethod.POST, null, null, "5 \u20ac", 5, null);
		assertEquals("5 \u20ac", body);

		helper.callCustomClient(base + "/form", HttpMethod.PUT, null, Collections.singletonMap("price", "5 \u20ac"), null, 5, null);
		assertEquals("price=5+%E2%82%AC", body);
	}

	@Test
	public void theAnswerKeepsItsLineBreaksAndCharset() throws Exception {
		// Both a bodiless and a body-carrying method are checked.
		for (final HttpMethod each : new HttpMethod[] {HttpMethod.GET, HttpMethod.POST}) {
			assertEquals(each.name(), TEXT, helper.callCustomClient(base + "/text", each, null, null, null, 5, null).getBody());
		}
	}

	@Test
	public void theConnectionIsClosedOnceTheAnswerIsRead() throws Exception {
		for (final HttpMethod each : new HttpMethod[] {HttpMethod.GET, HttpMethod.POST}) {
			try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				final FutureTask<Integer> afterAnswer = new FutureTask<Integer>(() -> {
					try (Socket socket = listener.accept()) {
						final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
						// Reads header lines until the blank line that ends the request head.
						while (!in.readLine().isEmpty()) {
						}
						// Exactly two body bytes and no Connection: close, so the connection could
						// stay open.
						socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
						socket.setSoTimeout(5000);
						// Returns -1 only if the client closes the socket; after 5 seconds read
						// throws instead, and get then fails.
						return in.read();
					}
				});
				new Thread(afterAnswer).start();

				assertEquals("ok", helper.callCustomClient("http://127.0.0.1:" + listener.getLocalPort() + "/c", each, null, null, null, 5, null)
						.getBody());
				assertEquals(each.name(), -1, (int) afterAnswer.get());
			}
		}
	}

	@Test
	public void formParametersAreSentUrlEncoded() throws Exception {
		final RestBodyContent content = new RestBodyContent();
		content.setRequestParameters(Collections.singletonList(new RequestParameter("note", "two words")));

		helper.callCustomMethodWithBodyContent(action(base + "/form", content), HttpMethod.PUT, Authentication.NONE);

		assertEquals("PUT", method);
		assertEquals("note=two+words", body);
		// The prefix check lets the Content-Type carry a charset.
		assertTrue(headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
	}

	@Test
	public void everyMethodReachesTheServerUnderItsName() throws Exception {
		for (final HttpMethod each : HttpMethod.values()) {
			// GET goes without a body and the others with "x"; HEAD takes the handler's 200
			// branch.
			final HttpRDKResponse response = helper.callCustomClient(base + "/m", each, null, null, each == HttpMethod.GET ? null : "x", 5, null);
			assertEquals(each.name(), method);
			assertEquals(each.name(), each == HttpMethod.HEAD ? 200 : 201, response.getStatusCode());
		}
	}

	@Test
	public void basicCredentialsGoOutWithTheFirstRequest() throws Exception {
		final HttpRDKResponse response = helper.callCustomMethodWithUrlParameters(action(base + "/secure/${Item Id}", null), HttpMethod.GET,
				Authentication.BASIC);

		assertEquals(201, response.getStatusCode());
		// Sent unprompted, because /secure never challenges; "bob:pw" comes from the username and
		// password inputs.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes(StandardCharsets.UTF_8)),
				headers.getFirst("Authorization"));
		assertEquals("/secure/a%20b%2Fc?Tag=t+1", uri);
	}

	@Test
	public void ntlmAnswersTheChallengeAndSendsNoBasicCredentials() throws Exception {
		final HttpRDKResponse response = helper.callCustomMethodWithUrlParameters(action(base + "/ntlm", null), HttpMethod.GET,
				Authentication.NTLM);

		assertEquals(201, response.getStatusCode());
		// Starting with "NTLM " shows no Basic credentials were sent on the retry.
		assertTrue(headers.getFirst("Authorization"), headers.getFirst("Authorization").startsWith("NTLM "));
	}

	@Test
	public void headAnswersWithHeadersOnly() throws Exception {
		final HttpRDKResponse response = helper.callCustomClient(base + "/h", HttpMethod.HEAD, null, null, null, 5, null);

		assertEquals(200, response.getStatusCode());
		// HEAD yields a null body while its headers still arrive.
		assertNull(response.getBody());
		assertEquals("yes", header(response, "X-Answer"));
	}
}
