package fr.seltatix.commons.usersupport.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in data for the OTRS and Zammad stand-ins: the users and tickets of a ticket server, read
 * from a text file with one "user ID LOGIN EMAIL" or "ticket ID NUMBER CUSTOMER_ID STATE" a line,
 * and kept in memory with the articles added to each ticket.
 */
public class StubData {

    public static class User {
        public String id, login, email;
    }

    public static class Ticket {
        public String id, number, customerId, state;
        public List<Map<String, Object>> articles = new ArrayList<>();
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private int m_lastArticleId = 0;

    public StubData(Path file) throws IOException {
        for (String line : Files.readAllLines(file)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("user")) {
                User user = new User();
                user.id = f[1];
                user.login = f[2];
                user.email = f[3];
                users.put(user.id, user);
            } else if (f[0].equals("ticket")) {
                Ticket ticket = new Ticket();
                ticket.id = f[1];
                ticket.number = f[2];
                ticket.customerId = f[3];
                ticket.state = f[4];
                tickets.put(ticket.id, ticket);
            }
        }
    }

    /** The user whose login or email is the given name, or null. */
    public User user(String name) {
        for (User user : users.values())
            if (user.login.equals(name) || user.email.equals(name))
                return user;
        return null;
    }

    public List<Ticket> ticketsNumbered(String number) {
        List<Ticket> found = new ArrayList<>();
        for (Ticket ticket : tickets.values())
            if (ticket.number.equals(number))
                found.add(ticket);
        return found;
    }

    /** Keeps the article on the ticket under a new id, which it returns. */
    public synchronized int addArticle(Ticket ticket, Map<String, Object> article) {
        article.put("id", ++m_lastArticleId);
        ticket.articles.add(article);
        System.out.println("article " + m_lastArticleId + " added to ticket " + ticket.number + ": " + article);
        return m_lastArticleId;
    }

    public synchronized void setState(Ticket ticket, String state) {
        ticket.state = state;
        System.out.println("ticket " + ticket.number + " state set to " + state);
    }
}
