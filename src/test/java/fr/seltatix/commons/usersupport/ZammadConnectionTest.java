/*
 * Tests ZammadConnection against a ZammadStub started per test on a free port with token secret,
 * over fresh StubData from stubs/data.txt. It covers the raw HTTP layer, where execute and
 * executeOnBehalfOf hand back responses the caller must close, and the ticket helpers, checked by
 * reading what the stub stored. Error cases expect IOException for a wrong token or an unknown
 * ticket number or id. The last test repeats successful and failing calls on single connections
 * under a 30-second limit, so any call that hangs fails the test.
 */
package fr.seltatix.commons.usersupport;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import fr.seltatix.commons.usersupport.stubs.StubData;
import fr.seltatix.commons.usersupport.stubs.ZammadStub;

class ZammadConnectionTest {
	private static final String FIRST = "2026120110000001";

	private StubData data;
	private ZammadStub stub;
	private ZammadConnection zammad;

	@BeforeEach
	void start() throws Exception {
		data = new StubData(Path.of("stubs/data.txt"));
		stub = new ZammadStub(data, 0, "secret");
		zammad = new ZammadConnection(stub.url(), "secret");
	}

	@AfterEach
	void stop() throws Exception {
		zammad.close();
		stub.stop();
	}

	@Test
	void executesWithTokenAndOnBehalfOfUser() throws Exception {
		// The returned response belongs to the caller, so try-with-resources closes it here.
		try (CloseableHttpResponse response = zammad.execute(new HttpGet(stub.url() + "/users/2"))) {
			assertEquals(200, response.getStatusLine().getStatusCode());
			// User 2 is the ticket customer in the data file, so its body carries that address.
			assertTrue(EntityUtils.toString(response.getEntity()).contains("customer@example.com"));
		}
		HttpPost post = new HttpPost(stub.url() + "/ticket_articles");
		post.setEntity(new ZammadArticle("10").buildEntity());
		try (CloseableHttpResponse response = zammad.executeOnBehalfOf(post, "agent")) {
			assertEquals(201, response.getStatusLine().getStatusCode());
		}
		// The stub only sets created_by from a valid X-On-Behalf-Of header, so this proves
		// executeOnBehalfOf sent it.
		assertEquals("agent", data.tickets.get("10").articles.get(0).get("created_by"));
	}

	@Test
	void findsTicketIdByNumber() throws Exception {
		assertEquals("10", zammad.getTicketId(FIRST));
	}

	@Test
	void readsTicketCustomerEmail() throws Exception {
		assertEquals("customer@example.com", zammad.getTicketCustomerEmail(FIRST));
	}

	@Test
	void addsArticleAsTokenUserAndOnBehalfOfAgent() throws Exception {
		assertTrue(zammad.addArticle(new ZammadArticle("10").setSubject("Hello").setBody("Line")));
		assertTrue(zammad.addArticleFor(new ZammadArticle("10").setCc("boss@example.com"), "agent"));
		List<Map<String, Object>> articles = data.tickets.get("10").articles;
		// ticket_id comes back as the integer 10, so the article sends it as a JSON number
		// although it was given as the string "10"; note, internal true and an empty to are the
		// defaults.
		assertTrue(articles.get(0).entrySet().containsAll(Map.of("ticket_id", 10, "subject", "Hello", "body", "Line",
				"type", "note", "internal", true, "to", "").entrySet()), articles.get(0).toString());
		// Without setCc the article sends no cc key, and without an agent no created_by is
		// recorded.
		assertFalse(articles.get(0).containsKey("cc"));
		assertFalse(articles.get(0).containsKey("created_by"));
		assertEquals("boss@example.com", articles.get(1).get("cc"));
		assertEquals("agent", articles.get(1).get("created_by"));
	}

	@Test
	void closesTicket() throws Exception {
		assertTrue(zammad.closeTicket(FIRST));
		assertEquals("closed", data.tickets.get("10").state);
	}

	@Test
	void wrongTokenOrUnknownTicketThrows() throws Exception {
		ZammadConnection wrong = new ZammadConnection(stub.url(), "wrong");
		assertThrows(IOException.class, () -> wrong.getTicketId(FIRST));
		wrong.close();
		// An unknown number makes the stub's search return an empty list, which every number-based
		// helper turns into an IOException.
		assertThrows(IOException.class, () -> zammad.getTicketId("999"));
		assertThrows(IOException.class, () -> zammad.getTicketCustomerEmail("999"));
		assertThrows(IOException.class, () -> zammad.closeTicket("999"));
		// The stub answers 422 for an unknown ticket_id, which addArticle turns into an
		// IOException.
		assertThrows(IOException.class, () -> zammad.addArticle(new ZammadArticle("999")));
		// The connection still works after all these failures.
		assertEquals("10", zammad.getTicketId(FIRST));
	}

	@Test
	@Timeout(30)
	void releasesEveryResponseOnOneConnection() throws Exception {
		// Each pass mixes a POST and a number lookup plus PUT, so every response of each kind must
		// be released for the next pass to proceed.
		for (int i = 0; i < 3; i++) {
			assertTrue(zammad.addArticle(new ZammadArticle("10")));
			assertTrue(zammad.closeTicket(FIRST));
		}
		for (int i = 0; i < 3; i++) {
			assertThrows(IOException.class, () -> zammad.addArticle(new ZammadArticle("999")));
		}
		// A wrong token gets 401 on every call, repeated to check that failed responses are
		// released too.
		ZammadConnection wrong = new ZammadConnection(stub.url(), "wrong");
		for (int i = 0; i < 3; i++) {
			assertThrows(IOException.class, () -> wrong.getTicketId(FIRST));
			assertThrows(IOException.class, () -> wrong.getTicketCustomerEmail(FIRST));
		}
		wrong.close();
		assertEquals("customer@example.com", zammad.getTicketCustomerEmail(FIRST));
	}
}
