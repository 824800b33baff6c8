/*
 * Routes each request under /api/v1 after a fixed order of checks: a wrong Authorization gives
 * 401, an X-On-Behalf-Of matching no login or email gives 422, then ticket search, ticket read or
 * PUT, user read and article POST are matched, and anything else gives 404 with a JSON body naming
 * the status.
 */
package fr.seltatix.commons.usersupport.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a Zammad server's REST API under /api/v1, on StubData: token check, X-On-Behalf-Of,
 * ticket search by number, ticket read and state update, user read, and article creation.
 */
public class ZammadStub implements HttpHandler {
	private final StubData data;
	private final String token;
	private final HttpServer server;

	public ZammadStub(StubData data, int port, String token) throws IOException {
		this.data = data;
		this.token = token;
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/v1/", this);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1";
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().substring("/api/v1/".length()).split("/");
		String onBehalfOf = exchange.getRequestHeaders().getFirst("X-On-Behalf-Of");
		StubData.User user = onBehalfOf == null ? null : data.user(onBehalfOf);
		int status = 200;
		Object answer = null;
		if (!("Token token=" + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
		} else if (onBehalfOf != null && user == null) {
			status = 422;
		} else if (method.equals("GET") && path.length == 2 && path[0].equals("tickets") && path[1].equals("search")) {
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			JSONArray ids = new JSONArray();
			if (query.startsWith("query=number:"))
				for (StubData.Ticket ticket : data.ticketsNumbered(query.substring("query=number:".length())))
					ids.put(Integer.parseInt(ticket.id));
			answer = new JSONObject().put("tickets", ids);
		} else if (path[0].equals("tickets") && path.length == 2 && data.tickets.containsKey(path[1])) {
			StubData.Ticket ticket = data.tickets.get(path[1]);
			if (method.equals("PUT"))
				data.setState(ticket, requestJson(exchange).getString("state"));
			answer = new JSONObject().put("id", Integer.parseInt(ticket.id)).put("number", ticket.number)
					.put("customer_id", Integer.parseInt(ticket.customerId)).put("state", ticket.state);
		} else if (method.equals("GET") && path[0].equals("users") && path.length == 2
				&& data.users.containsKey(path[1])) {
			StubData.User found = data.users.get(path[1]);
			answer = new JSONObject().put("id", Integer.parseInt(found.id)).put("login", found.login)
					.put("email", found.email);
		} else if (method.equals("POST") && path[0].equals("ticket_articles")) {
			JSONObject article = requestJson(exchange);
			StubData.Ticket ticket = data.tickets.get(String.valueOf(article.opt("ticket_id")));
			if (ticket == null) {
				status = 422;
			} else {
				Map<String, Object> kept = article.toMap();
				if (user != null)
					kept.put("created_by", user.login);
				data.addArticle(ticket, kept);
				status = 201;
				answer = new JSONObject(kept);
			}
		} else {
			status = 404;
		}
		byte[] bytes = String.valueOf(answer == null ? new JSONObject().put("error", "status " + status) : answer)
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JSONObject requestJson(HttpExchange exchange) throws IOException {
		return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}
}
