/*
 * Acts as a REST client for a ticketing service over HTTP with JSON bodies. The constructor builds
 * one pooled Apache HttpClient using the JVM's default trust and the default hostname verifier.
 * Every request goes through execute, which adds token authentication and a JSON content type,
 * while executeOnBehalfOf additionally names a user in X-On-Behalf-Of. Ticket operations take the
 * visible ticket number, resolve it to the internal id with getTicketId, and then address
 * /tickets/{id}. A status code other than the expected one becomes an IOException carrying the
 * status line.
 */
package fr.seltatix.commons.usersupport;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZammadConnection {
	private CloseableHttpClient httpClient = null;
	/**
	 * Sent in every Authorization header as "Token token=" followed by this value.
	 */
	private String token;
	/**
	 * Paths are appended by plain string concatenation, so the base should not end with a slash or
	 * requests get a double slash.
	 */
	private URI serviceAddress;

	public ZammadConnection(String serviceUrl, String token)
			throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		this.token = token;

		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		this.serviceAddress = URI.create(serviceUrl);

		// Default trust managers of the JVM
		SSLContext sslContext = new SSLContextBuilder().build();
		httpClientBuilder.setSSLContext(sslContext);

		// http maps to plain sockets and https to the same SSLContext with the default hostname
		// verifier. The pooling manager lets successive requests reuse connections.
		httpClientBuilder.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder
				.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.INSTANCE)
				.register("https", new SSLConnectionSocketFactory(sslContext,
						SSLConnectionSocketFactory.getDefaultHostnameVerifier()))
				.build()));

		this.httpClient = httpClientBuilder.build();
	}

	public CloseableHttpClient getClient() {
		return httpClient;
	}

	/**
	 * The header is set on the request object itself, so the same request executed again still
	 * carries it.
	 */
	public CloseableHttpResponse executeOnBehalfOf(HttpUriRequest request, String user)
			throws ClientProtocolException, IOException {
		request.setHeader("X-On-Behalf-Of", user);
		return execute(request);
	}

	public CloseableHttpResponse execute(HttpUriRequest request)
			throws ClientProtocolException, IOException {
		// setHeader replaces any earlier value. The JSON Content-Type is also sent on GET
		// requests.
		request.setHeader("Authorization", "Token token=" + token);
		request.setHeader("Content-Type", "application/json");
		return getClient().execute(request);
	}

	/**
	 * POSTs the article JSON to /ticket_articles, as the agent when one is given and as the token
	 * owner when it is null. It returns true only on 201 Created and otherwise throws, so it never
	 * returns false.
	 */
	public Boolean addArticleFor(ZammadArticle article, String agent)
			throws ClientProtocolException, IOException {
		HttpPost request = new HttpPost(URI.create(serviceAddress + "/ticket_articles"));
		request.setEntity(article.buildEntity());
		CloseableHttpResponse response;
		if (agent != null) {
			response = executeOnBehalfOf(request, agent);
		} else {
			response = execute(request);
		}
		// The body is consumed before the status check so the connection goes back to the pool
		// even when the exception below is thrown.
		EntityUtils.consume(response.getEntity());
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
			throw new IOException(response.getStatusLine().toString());
		}
		return true;
	}

	public Boolean addArticle(ZammadArticle article)
			throws ClientProtocolException, IOException {
		return addArticleFor(article, null);
	}

	/**
	 * Costs two requests: a search to resolve the number, then a PUT setting state "closed", which
	 * must answer 200. The search is not sent on behalf of the agent.
	 */
	public Boolean closeTicketFor(String ticketNumber, String agent)
			throws ClientProtocolException, IOException {
		String ticketId = getTicketId(ticketNumber);
		HttpPut request = new HttpPut(URI.create(serviceAddress + "/tickets/" + ticketId));

		JSONObject entity = new JSONObject();
		entity.put("state", "closed");
		request.setEntity(new StringEntity(entity.toString(), Charset.forName("UTF-8")));

		CloseableHttpResponse response;
		if (agent != null) {
			response = executeOnBehalfOf(request, agent);
		} else {
			response = execute(request);
		}
		EntityUtils.consume(response.getEntity());
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException(response.getStatusLine().toString());
		}
		return true;
	}

	public Boolean closeTicket(String ticketNumber)
			throws ClientProtocolException, IOException {
		return closeTicketFor(ticketNumber, null);
	}

	public void close() throws IOException {
		httpClient.close();
	}

	/**
	 * Makes three requests: a search for the id, the ticket to read customer_id, and that user to
	 * read email. None of them carries X-On-Behalf-Of. On success the bodies are read with
	 * EntityUtils.toString, which also consumes them.
	 */
	public String getTicketCustomerEmail(String ticketNumber) throws IOException {
		String ticketId = getTicketId(ticketNumber);

		// Get ticket information
		HttpGet getTicket = new HttpGet(URI.create(serviceAddress + "/tickets/" + ticketId));
		CloseableHttpResponse response = execute(getTicket);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			EntityUtils.consume(response.getEntity());
			throw new IOException(response.getStatusLine().toString());
		}
		Integer customerId = new JSONObject(EntityUtils.toString(response.getEntity()))
				.getInt("customer_id");

		// Get user information
		HttpGet getUser = new HttpGet(URI.create(serviceAddress
				+ "/users/" + customerId.toString()));
		response = execute(getUser);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			EntityUtils.consume(response.getEntity());
			throw new IOException(response.getStatusLine().toString());
		}

		return new JSONObject(EntityUtils.toString(response.getEntity()))
				.getString("email");
	}

	/**
	 * Searches with query number:<ticketNumber>. The response's "tickets" array must hold exactly
	 * one id, and zero or several matches throw. For example, {"tickets":[123]} returns "123". The
	 * number is concatenated into the URI as is, so characters such as spaces make URI.create
	 * throw IllegalArgumentException.
	 */
	public String getTicketId(String ticketNumber) throws IOException {
		HttpGet getTicket = new HttpGet(URI.create(serviceAddress
				+ "/tickets/search?query=number:" + ticketNumber));
		CloseableHttpResponse response = execute(getTicket);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			EntityUtils.consume(response.getEntity());
			throw new IOException(response.getStatusLine().toString());
		}
		JSONArray tickets = new JSONObject(EntityUtils.toString(response.getEntity()))
				.getJSONArray("tickets");
		if (tickets.length() != 1) {
			throw new IOException("Could not find id of ticket " + ticketNumber);
		}
		return Integer.toString(tickets.getInt(0));
	}
}
