/*
 * Parses each posted SOAP body for its Dispatch element, gathers Object, Method and the
 * ParamN_Name/ParamN_Value pairs counted up from Param0 until a name is missing, and answers from
 * the StubData given to the constructor; any failure, including a request with no Dispatch
 * element, comes back as a SOAP fault with HTTP status 500.
 */
package fr.seltatix.commons.usersupport.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for an OTRS server's SOAP Core/Dispatch interface at /otrs/rpc.pl: UserObject
 * UserLookup, TicketObject TicketIDLookup, ArticleCreate and TicketStateSet, on StubData.
 * It does not check the Username and Password.
 */
public class OtrsStub implements HttpHandler {

    private final StubData m_data;
    private final HttpServer m_server;

    public OtrsStub(StubData data, int port) throws IOException {
        m_data = data;
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_server.createContext("/otrs/rpc.pl", this);
        m_server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/otrs/rpc.pl";
    }

    public void stop() {
        m_server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node dispatch = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS("*", "Dispatch").item(0);
            Map<String,String> values = new HashMap<String,String>();
            for (Node n = dispatch.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    values.put(n.getLocalName(), n.getTextContent());
            Map<String,Object> params = new LinkedHashMap<String,Object>();
            for (int i = 0; values.containsKey("Param" + i + "_Name"); i++)
                params.put(values.get("Param" + i + "_Name"), values.get("Param" + i + "_Value"));
            String result = dispatch(values.get("Object") + " " + values.get("Method"), params);
            body = "<DispatchResponse xmlns=\"Core\">"
                    + (result == null ? "" : "<result>" + result + "</result>") + "</DispatchResponse>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;")
                    + "</faultstring></soap:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The result's text, or null for nothing found or an unknown TicketID or UserID. */
    private String dispatch(String call, Map<String,Object> params) {
        if (call.equals("UserObject UserLookup")) {
            StubData.User user = m_data.user((String) params.get("UserLogin"));
            return user != null && user.login.equals(params.get("UserLogin")) ? user.id : null;
        }
        if (call.equals("TicketObject TicketIDLookup")) {
            List<StubData.Ticket> found = m_data.ticketsNumbered((String) params.get("TicketNumber"));
            return found.isEmpty() ? null : found.get(0).id;
        }
        boolean write = call.equals("TicketObject ArticleCreate") || call.equals("TicketObject TicketStateSet");
        if (!write)
            throw new IllegalArgumentException("Unknown object or method: " + call);
        StubData.Ticket ticket = m_data.tickets.get(params.get("TicketID"));
        if (ticket == null || !m_data.users.containsKey(params.get("UserID")))
            return null;
        if (call.equals("TicketObject ArticleCreate"))
            return String.valueOf(m_data.addArticle(ticket, params));
        m_data.setState(ticket, (String) params.get("State"));
        return "1";
    }
}
