/*
 * Tests OtrsConnection against an OtrsStub that each test starts on a free port (port 0) over
 * fresh StubData read from stubs/data.txt, resolved against the working directory, so state
 * written by one test never reaches another. Assertions read the stub's in-memory data to see what
 * the connection actually sent. The expected values depend on that file: login agent is user id 1,
 * ticket FIRST is id 10 and SECOND is id 11, and ticket 10 starts in state new with no articles.
 */
package fr.seltatix.commons.usersupport;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.seltatix.commons.usersupport.stubs.OtrsStub;
import fr.seltatix.commons.usersupport.stubs.StubData;

class OtrsConnectionTest {
    private static final String FIRST = "2026120110000001", SECOND = "2026120110000002";

    private StubData m_data;
    private OtrsStub m_stub;
    private OtrsConnection m_otrs;

    @BeforeEach
    void start() throws Exception {
        m_data = new StubData(Path.of("stubs/data.txt"));
        m_stub = new OtrsStub(m_data, 0);
        m_otrs = new OtrsConnection(m_stub.url());
    }

    @AfterEach
    void stop() throws Exception {
        m_otrs.close();
        m_stub.stop();
    }

    @Test
    void looksUpUserIdByLogin() throws Exception {
        assertEquals("1", m_otrs.userLookup("agent"));
    }

    @Test
    void looksUpTicketIdByNumber() throws Exception {
        assertEquals("11", m_otrs.ticketIDLookup(SECOND));
    }

    @Test
    void addsArticleAsUser() throws Exception {
        assertTrue(m_otrs.createArticleFor(new OtrsArticle().setSubject("Hello").setBody("Line"), "agent", FIRST));
        Map<String,Object> article = m_data.tickets.get("10").articles.get(0);
        // containsAll on the entry sets lets the stored map hold extra keys, such as the id the
        // stub assigns; the message argument prints the whole article when it fails.
        assertTrue(article.entrySet().containsAll(Map.of("TicketID", "10", "UserID", "1", "From", "agent",
                "Subject", "Hello", "Body", "Line", "ArticleType", "note-internal", "SenderType", "agent",
                "HistoryType", "AddNote").entrySet()), article.toString());
    }

    @Test
    void setsStateByIds() throws Exception {
        assertTrue(m_otrs.ticketSetState("1", "10", "open"));
        // ticketSolve takes the user id and ticket id, not a login and number, and always sets the
        // state solved.
        assertTrue(m_otrs.ticketSolve("1", "11"));
        assertEquals("open", m_data.tickets.get("10").state);
        assertEquals("solved", m_data.tickets.get("11").state);
    }

    @Test
    void setsStateByLoginAndNumber() throws Exception {
        assertTrue(m_otrs.setTicketStateFor("agent", FIRST, "pending"));
        assertTrue(m_otrs.closeTicketFor("agent", SECOND));
        assertEquals("pending", m_data.tickets.get("10").state);
        assertEquals("solved", m_data.tickets.get("11").state);
    }

    @Test
    void unknownLoginNumberOrIdChangesNothing() throws Exception {
        OtrsArticle article = new OtrsArticle();
        assertNull(m_otrs.userLookup("nobody"));
        // By-name methods throw on an unknown login or ticket number; the two checks at the end
        // confirm that ticket 10 gained no article and kept state new.
        assertThrows(Exception.class, () -> m_otrs.createArticleFor(article, "nobody", FIRST));
        assertThrows(Exception.class, () -> m_otrs.createArticleFor(article, "agent", "999"));
        assertThrows(Exception.class, () -> m_otrs.setTicketStateFor("nobody", FIRST, "open"));
        assertThrows(Exception.class, () -> m_otrs.setTicketStateFor("agent", "999", "open"));
        // With ids given directly, the stub finds no ticket 999 and returns no result, which
        // ticketSetState reports as false instead of throwing.
        assertFalse(m_otrs.ticketSetState("1", "999", "open"));
        assertTrue(m_data.tickets.get("10").articles.isEmpty());
        assertEquals("new", m_data.tickets.get("10").state);
    }
}
