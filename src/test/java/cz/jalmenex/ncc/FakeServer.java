/*
 * Runs an in-process HTTP server on a free loopback port that records every request and replies
 * with an answer chosen by its exact path. Tests register answers with answer(), point the module
 * at url(prefix), then inspect calls or last(). reset() empties both collections between tests.
 * The server's handler thread and the test thread share these collections, which is why both are
 * concurrent types. Paths with no registered answer get 404 with a body of "{}".
 */
package cz.jalmenex.ncc;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hub, central server and distributor of the tests on loopback: records each call, answers what the test set for its path.
 */
public class FakeServer {
	/**
	 * The body is decoded as ISO-8859-1, so each byte becomes exactly one char and binary
	 * multipart parts can still be checked with string matching.
	 */
	public record Call(String method, String path, String query, Headers headers, String body) {
	}

	private record Answer(int status, String contentType, byte[] body) {
	}

	/**
	 * Public so tests can assert on count and order directly; copy-on-write lets a test iterate
	 * while the handler thread appends.
	 */
	public final List<Call> calls = new CopyOnWriteArrayList<>();
	private final Map<String, Answer> answers = new ConcurrentHashMap<>();
	private final HttpServer server;

	public FakeServer() throws IOException {
		// Port 0 lets the OS pick a free port, and url() reads back the actual one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single context on "/" receives every path. Matching happens in handle by exact path
		// without the query, so "/hub/x" and "/hub/x/" are different keys.
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String prefix) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + prefix;
	}

	public void answer(String path, int status, String json) {
		answer(path, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	public void answer(String path, int status, String contentType, byte[] body) {
		// A second answer for the same path replaces the first, as the module-alive test does when
		// it switches to 503.
		answers.put(path, new Answer(status, contentType, body));
	}

	public void reset() {
		calls.clear();
		answers.clear();
	}

	/**
	 * Throws IndexOutOfBoundsException when no call has been recorded yet.
	 */
	public Call last() {
		return calls.get(calls.size() - 1);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// The call is recorded before the answer is looked up, so requests that end in 404 still
		// appear in calls.
		calls.add(new Call(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(), exchange.getRequestHeaders(),
				new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
		Answer answer = answers.getOrDefault(path, new Answer(404, "application/json", "{}".getBytes(StandardCharsets.UTF_8)));
		exchange.getResponseHeaders().set("Content-Type", answer.contentType());
		// A length of -1 tells HttpServer there is no body, whereas 0 would mean chunked, so an
		// empty byte array is sent as -1.
		exchange.sendResponseHeaders(answer.status(), answer.body().length == 0 ? -1 : answer.body().length);
		exchange.getResponseBody().write(answer.body());
		exchange.close();
	}
}
