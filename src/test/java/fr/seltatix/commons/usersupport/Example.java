/*
 * Walks through both connections against live servers: on OTRS it resolves the agent's user id and
 * the ticket id from its number, adds an internal note as that agent and marks the ticket solved;
 * on Zammad it resolves the ticket id and customer email, adds an article on behalf of the agent
 * and closes the ticket. An exception ends the run before any later close call.
 */
package fr.seltatix.commons.usersupport;

/**
 * The library's example. Arguments: OTRS URL, Zammad URL, Zammad token, agent login, OTRS ticket
 * number, Zammad ticket number.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String agent = args[3];

        OtrsConnection otrs = new OtrsConnection(args[0]);
        String userId = otrs.userLookup(agent);
        System.out.println("OTRS user id of " + agent + ": " + userId);
        String ticketId = otrs.ticketIDLookup(args[4]);
        System.out.println("OTRS ticket id of " + args[4] + ": " + ticketId);
        OtrsArticle note = new OtrsArticle().setSubject("Example").setBody("Looked at by " + agent);
        System.out.println("OTRS article added: " + otrs.createArticleFor(note, agent, args[4]));
        System.out.println("OTRS ticket solved: " + otrs.ticketSolve(userId, ticketId));
        otrs.close();

        ZammadConnection zammad = new ZammadConnection(args[1], args[2]);
        String zammadTicketId = zammad.getTicketId(args[5]);
        System.out.println("Zammad ticket id of " + args[5] + ": " + zammadTicketId);
        System.out.println("Zammad customer email: " + zammad.getTicketCustomerEmail(args[5]));
        // ZammadArticle takes the ticket id, not the ticket number, so getTicketId has to run
        // first.
        ZammadArticle article = new ZammadArticle(zammadTicketId).setSubject("Example").setBody("Answered");
        System.out.println("Zammad article added: " + zammad.addArticleFor(article, agent));
        System.out.println("Zammad ticket closed: " + zammad.closeTicket(args[5]));
        zammad.close();
    }
}
