/*
 * Client-side test helper that builds an XML batch of requests and maps graph nodes to the string
 * ids those requests use. Nodes the server does not know yet get temporary ids of the form %C plus
 * a counter. addNewIds prepends a newIds request that declares them. updateNodes later reads a
 * server response: it registers the returned resources and literals, renames temporary ids to
 * server ids, and adds the returned triples to the graph of the session named in the response. The
 * checkers and graphs lists are index-aligned with the requests, so prepending a request also
 * prepends a no-op checker and a null graph.
 */
package org.obtefen.server.client;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.vocabulary.XSD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.xerces.dom.DocumentImpl;
import org.junit.Assert;
import org.topbraid.javax.util.StaticUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AbsClientTestSession {

    GraphTestSession appSession;

    /**
     * Temporary ids assigned on the client, kept in both directions until rename moves the node
     * into node2id and id2node.
     */
    private Map<Node, String> node2tempId = new HashMap<Node, String>();
    private Map<String, Node> tempId2node = new HashMap<String, Node>();
    private Map<Node, String> node2id = new HashMap<Node, String>();
    private Map<String, Node> id2node = new HashMap<String, Node>();
    private void register(String id, Node n) {
        node2id.put(n, id);
        id2node.put(id, n);
    }

    public String encodeURI(String uri) {
        return encode(Node.createURI(uri));
    }

    /**
     * Lookup order: a variable encodes as its own text, Node.ANY as *, then a permanent id, then
     * an existing temporary id; only then is a new temporary id made, so encoding the same node
     * twice returns the same id.
     */
    public String encode(Node n) {
        if (n.isVariable()) {
            return n.toString();
        }
        if (n.equals(Node.ANY)) {
            return "*";
        }
        String id = node2id.get(n);
        if (id != null) {
            return id;
        }
        id = node2tempId.get(n);
        if (id != null) return id;
        
        id = newTempId();
        node2tempId.put(n, id);
        tempId2node.put(id, n);
        return id;
    }

    /**
     * Fails the test if oldId is unknown. For example, if encode gave a node %C0 and a response
     * renames %C0 to 17, later encode calls for that node return 17.
     */
    private void rename(String oldId, String newId) {
        Node n = tempId2node.remove(oldId);
        Assert.assertNotNull("Bad old id: " + oldId, n);
        Assert.assertNotNull("??", node2tempId.remove(n));
        node2id.put(n, newId);
        id2node.put(newId, n);
    }

    /**
     * Counter behind newTempId; ids run %C0, %C1 and so on and are not reused within one instance.
     */
    private int tempId = 0;
    private String newTempId() {
        return "%C" + (tempId++);
    }

    protected Document doc;
    protected int nextRequestId = 0;
    protected List<XMLChecker> checkers;
    protected List<Graph> graphs;

    /**
     * Does nothing when no temporary ids exist; the newIds element is inserted as the root's first
     * child, so it comes before every request already in the document.
     */
    protected void addNewIds() {
        if (node2tempId.isEmpty()) {
            return;
        }
        Element newIds = getDoc().createElement("newIds");
        Element root = (Element) getDoc().getFirstChild();
        root.insertBefore(newIds, root.getFirstChild());
        newIds.setAttribute("clientSessionId", appSession.sessionId());
        newIds.setAttribute("action", "newClientIds");
        // Each node kind maps to its own element carrying the temporary id; a literal is sent only
        // by its lexical form, without datatype or language.
        for (Node n : node2tempId.keySet()) {
            Element child = null;
            if (n.isURI()) {
                child = getDoc().createElement("uri");
                child.setAttribute("uri", n.getURI());
            } else if (n.isBlank()) {
                child = getDoc().createElement("blank");
            } else if (n.isLiteral()) {
                child = getDoc().createElement("plainLiteral");
                // TODO: support typed literal and literal language
                child.setAttribute("lexicalForm", n.getLiteralLexicalForm());
            }
            child.setAttribute("id", node2tempId.get(n));
            newIds.appendChild(child);
        }
        // A no-op checker and a null graph are prepended so both lists stay aligned with the newly
        // inserted first request.
        checkers.add(0, new XMLChecker() {
            
            @Override
            protected void received(Element el) throws XPathExpressionException {
                // No need to do anything
            }
        });
        graphs.add(0, null);

    }

    protected Document getDoc() {
        return getDoc(-1);
    }

    protected Document getDocWithId(int requestId) {
        return getDoc(requestId);
    }
    
    /**
     * Creates the document lazily with a requests root, where requestId -1 means take the next
     * counter value; once the document exists, the argument is ignored and the existing document
     * is returned.
     */
    private Document getDoc(int requestId) {
        if (doc == null) {
            doc = new DocumentImpl();
            Element topLevel = doc.createElement("requests");
            doc.appendChild(topLevel);
            if (requestId == -1) {
                requestId = nextRequestId++;
            }
            topLevel.setAttribute("id", "" + requestId);
            checkers = new ArrayList<XMLChecker>();
            graphs = new ArrayList<Graph>();
        }
        return doc;
    }

    static XPathExpression resources;
    static XPathExpression literals;
    static XPathExpression nodeIds;
    static XPathExpression triples;
    static XPathExpression sessionIdXPath;
    static {
        try {
            resources = XPathChecker.xpath.compile("updateNodes/resources/resource");
            literals = XPathChecker.xpath.compile("updateNodes/literals/literal");
            nodeIds = XPathChecker.xpath.compile("updateNodes/updateNodeIds/node");
            triples = XPathChecker.xpath.compile("updateRDF/add/triple");
            sessionIdXPath = XPathChecker.xpath.compile("../../@clientSessionId");
        } catch (XPathExpressionException e) {
            StaticUtils.throwUnchecked(e);
        }
    }    
    /**
     * Order matters: resources and literals register ids and renames resolve temporary ids before
     * the triples look up nodes by id, and the test fails on any unknown id.
     */
    void updateNodes(Element rslt, Graph graph) {
        try {
            updateResources(rslt);
            updateLiterals(rslt);
            updateNodeIds(rslt);
            updateTriples(rslt);
        } catch (XPathExpressionException e) {
            StaticUtils.throwUnchecked(e);
        }
    }

    private void updateTriples(Element rslt) throws XPathExpressionException {
        NodeList add = (NodeList) triples.evaluate(rslt, XPathConstants.NODESET);
        if (add.getLength() == 0) {
            return;
        }
        for (int i = 0; i < add.getLength(); i++) {
            Element triple = (Element) add.item(i);
            // Each triple goes into the graph of the session named two levels above it; an unknown
            // session throws IllegalArgumentException.
            Graph graph = getGraphBySessionId( (String ) sessionIdXPath.evaluate(triple, XPathConstants.STRING));
            graph.add(Triple.create(
                    node(triple, "s"),
                    node(triple, "p"),
                    node(triple, "o")));
        }
    }

    private Graph getGraphBySessionId(String sessionId) {
        for (GraphTestSession gts : allGraphSessions) {
            if (sessionId.equals(gts.sessionId())) {
                return gts.graph;
            }
        }
        throw new IllegalArgumentException("Failed to find session: " + sessionId);
    }

    private void updateNodeIds(Element rslt) throws XPathExpressionException {
        NodeList nodes = (NodeList) nodeIds.evaluate(rslt, XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element nodeIdElement = (Element) nodes.item(i);
            rename(nodeIdElement.getAttribute("oldId"), nodeIdElement.getAttribute("newId"));
        }
    }

    private void updateLiterals(Element rslt)
            throws XPathExpressionException {
        NodeList lits = (NodeList) literals.evaluate(rslt, XPathConstants.NODESET);
        for (int i = 0; i < lits.getLength(); i++) {
            Element l = (Element) lits.item(i);
            String id = l.getAttribute("id");
            String dt  = l.getAttribute("datatype");
            String lang = l.getAttribute("language");
            String lexicalForm = l.getAttribute("label");
            register(id, getLiteral(lexicalForm, lang, dt));
        }
    }

    private void updateResources(Element rslt)
            throws XPathExpressionException {
        NodeList res = (NodeList) resources.evaluate(rslt, XPathConstants.NODESET);
        for (int i = 0; i < res.getLength(); i++) {
            Element r = (Element) res.item(i);
            String id  = r.getAttribute("id");
            String uri = r.getAttribute("uri");
            // An empty uri attribute marks a blank node, which gets a fresh anonymous node.
            if ("".equals(uri)) {
                register(id, Node.createAnon());
            } else {
                register(id, Node.createURI(uri));
            }
        }
    }

    private Node node(Element triple, String spo) {
        String id = triple.getAttribute(spo);
        Node n = id2node.get(id);
        Assert.assertNotNull("Node " + id + " is " + spo, n);
        return n;
    }

    /**
     * A non-empty language wins over any datatype. A datatype starting with xsd: is expanded
     * against the XSD namespace, so xsd:int becomes the XSD URI plus int. Any other non-empty
     * datatype is used as given, and otherwise a plain literal is made.
     */
    private Node getLiteral(String lexicalForm, String lang, String dt) {
        Node n;
        if (!"".equals(lang)) {
            n = Node.createLiteral(lexicalForm, lang, false);
        } else if (dt.startsWith("xsd:")) {
            n = Node.createLiteral(lexicalForm, null, Node.getType(XSD.getURI() + dt.substring(4)));
        } else if (!"".equals(dt)){
            n = Node.createLiteral(lexicalForm, null, Node.getType(dt));
        } else {
            n = Node.createLiteral(lexicalForm);
        }
        return n;
    }

    /**
     * Sessions that getGraphBySessionId searches; filled through add.
     */
    private List<GraphTestSession> allGraphSessions = new ArrayList<GraphTestSession>();

    public void add(GraphTestSession graphTestSession) {
        allGraphSessions.add(graphTestSession);
    }
}
