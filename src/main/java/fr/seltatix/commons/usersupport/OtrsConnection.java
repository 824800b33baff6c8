/*
 * Talks to a ticketing service over SOAP. Each public operation builds a Core Dispatch request
 * naming a server object and method, sends it through one shared SOAPConnection to the URL given
 * at construction, and reads the text of the first child of the first DispatchResponse element.
 * createArticleFor and setTicketStateFor first turn a user login and a ticket number into ids with
 * userLookup and ticketIDLookup, then send the change with those ids. A lookup that yields null
 * makes them throw an Exception naming the user or ticket, while a change request that fails is
 * reported by returning false. close() closes the connection that every request shares.
 */
package fr.seltatix.commons.usersupport;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OtrsConnection {
    
    /**
     * Created in the constructor, used by call() for every request, and closed by close().
     */
    SOAPConnection m_soapConnection = null;
    /**
     * Endpoint every request is sent to; toString() also returns it.
     */
    String m_url = null;
    
    public OtrsConnection(String url) throws SOAPException  {
        SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
        m_soapConnection = soapConnectionFactory.createConnection();
        m_url = url;
    }

    
    
    /**
     * Sends UserObject.UserLookup with the login as its only parameter and returns the response
     * text, the user id. Any failure inside the try block is caught and turned into null, which
     * callers read as an unknown user. This covers a SOAP fault, an empty DispatchResponse
     * rejected by call(), or a missing element.
     */
    public String userLookup(String userLogin) throws Exception {
        HashMap<String,String> params = new HashMap<String,String>();
        params.put("UserLogin", userLogin);
        SOAPMessage soapRequest = createSOAPRequest("UserObject", "UserLookup", params);
        try {
            SOAPMessage soapResponse = call( soapRequest );
            return soapResponse.getSOAPBody().getElementsByTagName("DispatchResponse").item(0).getFirstChild().getTextContent();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike userLookup, exceptions from call() and from reading the response propagate to the
     * caller. Only an empty response text is mapped to null.
     */
    public String ticketIDLookup(String ticketNumber) throws Exception {
        HashMap<String,String> params = new HashMap<String,String>();
        params.put("TicketNumber", ticketNumber);
        SOAPMessage soapRequest = createSOAPRequest("TicketObject", "TicketIDLookup", params);
        SOAPMessage soapResponse = call( soapRequest );
        String id = soapResponse.getSOAPBody().getElementsByTagName("DispatchResponse").item(0).getFirstChild().getTextContent();
        // An empty id becomes null so callers need only one check for an unknown ticket.
        return id.length()==0 ? null : id;
    }
    
    /**
     * Resolves both ids first, so an unknown user throws before any ticket request is sent.
     * Returns true whenever the ArticleCreate response has no fault and a non-empty
     * DispatchResponse, because the returned value itself is read but never compared.
     */
    public boolean createArticleFor(OtrsArticle article, String user, String ticket) throws Exception {
        String userId = userLookup(user);
        if ( userId==null )
            throw new Exception("Unkonwn user: "+user);
        
        String ticketId = ticketIDLookup(ticket);
        if ( ticketId==null )
            throw new Exception("Unkonwn ticket: "+ticket);

        // LinkedHashMap keeps insertion order, so createSOAPRequest numbers these exactly as
        // written: TicketID is Param0 and UserID is Param11. A HashMap would number them in hash
        // order.
        LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();
        params.put("TicketID", ticketId);
        params.put("ArticleType", article.getType() );
        params.put("SenderType", article.getSenderType() );
        // From carries the login as passed in, while UserID below carries the id that userLookup
        // resolved.
        params.put("From", user );
        params.put("Subject", article.getSubject() );
        params.put("ContentType", "" );
        params.put("HistoryType", article.getHistoryType() );
        params.put("HistoryComment", "-" );
        params.put("Body", article.getBody() );
        params.put("Charset", "utf-8" );
        params.put("MimeType", "text/plain" );
        params.put("UserID", userId );
        SOAPMessage soapRequest = createSOAPRequest("TicketObject", "ArticleCreate", params);
        try {
            SOAPMessage soapResponse = call( soapRequest );
            soapResponse.getSOAPBody().getElementsByTagName("DispatchResponse").item(0).getFirstChild().getTextContent();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Takes already resolved ids, not a login or ticket number. Success means the response text is
     * exactly "1", and any other text or any exception during the call yields false.
     */
    public boolean ticketSetState(String userId, String ticketId, String state) throws Exception {
        // With a HashMap the ParamN indexes follow hash order, not the order of the put calls.
        HashMap<String,String> params = new HashMap<String,String>();
        params.put("TicketID", ticketId);
        params.put("UserID", userId );
        params.put("State", state );
        SOAPMessage soapRequest = createSOAPRequest("TicketObject", "TicketStateSet", params);
        try {
            SOAPMessage soapResponse = call( soapRequest );
            return soapResponse.getSOAPBody().getElementsByTagName("DispatchResponse").item(0).getFirstChild().getTextContent().equals("1");
        } catch (Exception e) {
            return false;
        }
        
    }
    
    /**
     * Same as ticketSetState with the state fixed to "solved".
     */
    public boolean ticketSolve(String userId, String ticketId) throws Exception {
        return ticketSetState(userId, ticketId, "solved");
    }
    
    /**
     * Same lookup sequence as createArticleFor, then delegates to ticketSetState with the resolved
     * ids.
     */
    public boolean setTicketStateFor(String user, String ticket, String state) throws Exception {
        String userId = userLookup(user);
        if ( userId==null )
            throw new Exception("Unkonwn user: "+user);
        
        String ticketId = ticketIDLookup(ticket);
        if ( ticketId==null )
            throw new Exception("Unkonwn ticket: "+ticket);
        return ticketSetState(userId, ticketId, state);
    }
    
    public boolean closeTicketFor(String user, String ticket) throws Exception {
        // Uses the state "solved", like ticketSolve, but starts from a login and a ticket number
        // instead of ids.
        return setTicketStateFor(user, ticket, "solved");
    }

    public void close() throws SOAPException {
        m_soapConnection.close();
    }
    

    
    
    /**
     * Builds an rpc-style envelope with the xsd, xsi, soapenc and env prefixes and SOAP encoding
     * style. It then adds a Dispatch element in the "Core" namespace holding fixed Username and
     * Password, the Object and Method, and one ParamN_Name/ParamN_Value pair per entry. Every
     * child is typed xsd:string. For example, {TicketNumber: "X"} yields Param0_Name
     * "TicketNumber" and Param0_Value "X".
     */
    private SOAPMessage createSOAPRequest(String object, String method, Map<String,String> params) throws Exception {
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage();
        SOAPPart soapPart = soapMessage.getSOAPPart();
        
        SOAPEnvelope envelope = soapPart.getEnvelope();
        envelope.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
        // The xsi:type attributes added below rely on this prefix being declared.
        envelope.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        envelope.addNamespaceDeclaration("soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
        envelope.addNamespaceDeclaration("env", "http://schemas.xmlsoap.org/soap/envelope/");
        envelope.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
        
        SOAPBody soapBody = envelope.getBody();
        SOAPBodyElement dispatch = soapBody.addBodyElement(new QName("Core", "Dispatch"));
        // addTextNode returns the element itself, so setAttribute puts xsi:type on the element,
        // not on the text.
        dispatch.addChildElement("Username").addTextNode("soap").setAttribute("xsi:type", "xsd:string");
        dispatch.addChildElement("Password").addTextNode("PASSWORD_PLACEHOLDER").setAttribute("xsi:type", "xsd:string");
        dispatch.addChildElement("Object").addTextNode(object).setAttribute("xsi:type", "xsd:string");
        dispatch.addChildElement("Method").addTextNode(method).setAttribute("xsi:type", "xsd:string");
        // Keys are copied once so index i numbers both the name and the value element of the same
        // entry, in the map's iteration order.
        String[] keys = params.keySet().toArray(new String[ params.keySet().size() ]);
        for (int i=0; i<keys.length; i++) {
            String key = keys[i];
            dispatch.addChildElement("Param"+i+"_Name").addTextNode(key).setAttribute("xsi:type", "xsd:string");
            dispatch.addChildElement("Param"+i+"_Value").addTextNode(params.get(key)).setAttribute("xsi:type", "xsd:string");
        }

        // Applies the pending changes to the message before it is handed to call().
        soapMessage.saveChanges();
        return soapMessage;
    }
    
    /**
     * Sends synchronously to m_url. A SOAP fault becomes an Exception carrying the fault string,
     * and a first DispatchResponse without child nodes becomes "Empty DispatchResponse". Callers
     * can therefore read getFirstChild() only after this returns.
     */
    private SOAPMessage call(SOAPMessage msg) throws SOAPException, Exception{
        SOAPMessage soapResponse = m_soapConnection.call( msg, m_url);
        if ( soapResponse.getSOAPBody().hasFault() )
            throw new Exception( soapResponse.getSOAPBody().getFault().getFaultString() );
        if ( soapResponse.getSOAPBody().getElementsByTagName("DispatchResponse").item(0).hasChildNodes()==false )
            throw new Exception( "Empty DispatchResponse" );
        return soapResponse;
    }
    
    /**
     * Identifies the connection by its endpoint URL.
     */
    public String toString() {
        return m_url;
    }
    
    
    /**
     * Prints a DOM subtree depth first. For each node it prints the type label, with the content
     * for text nodes, then the node name, then recurses into each child with three more spaces of
     * indent.
     */
    private static void dumpLoop(Node node, String indent) {
        
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                System.out.println(indent + "ELEMENT_NODE");
                break;
            case Node.TEXT_NODE:
                System.out.print(indent + "TEXT_NODE");
                System.out.println( " : "+node.getTextContent() );
                break;
            case Node.CDATA_SECTION_NODE:
                System.out.println(indent + "CDATA_SECTION_NODE");
                break;
            case Node.ENTITY_REFERENCE_NODE:
                System.out.println(indent + "ENTITY_REFERENCE_NODE");
                break;
            case Node.ENTITY_NODE:
                System.out.println(indent + "ENTITY_NODE");
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                System.out.println(indent + "PROCESSING_INSTRUCTION_NODE");
                break;
            case Node.COMMENT_NODE:
                System.out.println(indent + "COMMENT_NODE");
                break;
            case Node.DOCUMENT_NODE:
                System.out.println(indent + "DOCUMENT_NODE");
                break;
            case Node.DOCUMENT_TYPE_NODE:
                System.out.println(indent + "DOCUMENT_TYPE_NODE");
                break;
            case Node.DOCUMENT_FRAGMENT_NODE:
                System.out.println(indent + "DOCUMENT_FRAGMENT_NODE");
                break;
            case Node.NOTATION_NODE:
                System.out.println(indent + "NOTATION_NODE");
                break;
            default:
                System.out.println(indent + "Unknown node");
                break;
        }
        
        System.out.println(indent + node.getNodeName());
        
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            dumpLoop(list.item(i), indent + "   ");
        }
    }
}
