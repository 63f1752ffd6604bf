/*
 * Parses the bytes into a DOM once, in the constructor, and then answers XPath queries against it.
 * nodesFromQuery does the matching, and the other methods shape its nodes into a string, a list or
 * a Dictionary. A query with no match, a bad expression or an unparsed document all make
 * nodesFromQuery return null, which the shaping methods turn into null or an empty Dictionary.
 */
package com.altero.pugpig.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/** XPath queries over an XML document; an unreadable document answers every query with null. */
public class XMLDOMParser
{
    private Document document;

    public XMLDOMParser(byte[] data)
    {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            document = null;
        }
    }

    public Node[] nodesFromQuery(String query)
    {
        if (document == null)
            return null;
        try {
            // A new XPath is built on each call; an expression that does not yield a node set
            // throws, and the method returns null.
            NodeList list = (NodeList) XPathFactory.newInstance().newXPath().evaluate(query, document, XPathConstants.NODESET);
            // No match gives null rather than an empty array, so callers only need to test for
            // null.
            if (list.getLength() == 0)
                return null;
            Node[] nodes = new Node[list.getLength()];
            for (int i = 0; i < nodes.length; ++i)
                nodes[i] = list.item(i);
            return nodes;
        } catch (XPathExpressionException e) {
            return null;
        }
    }

    /** The text of the first matching node, null when none matches. */
    public String stringFromQuery(String query)
    {
        Node[] nodes = nodesFromQuery(query);
        return nodes == null ? null : nodes[0].getTextContent();
    }

    public ArrayList<String> stringsFromXPath(String query)
    {
        Node[] nodes = nodesFromQuery(query);
        if (nodes == null)
            return null;
        ArrayList<String> result = new ArrayList<>();
        for (Node node : nodes)
            result.add(node.getTextContent().trim());
        return result;
    }

    /** The matching category elements as scheme to the list of their terms. */
    @SuppressWarnings("unchecked")
    public Dictionary categoriesFromQuery(String query)
    {
        Dictionary result = new Dictionary();
        Node[] nodes = nodesFromQuery(query);
        if (nodes != null)
            for (Node node : nodes)
                if (node instanceof Element) {
                    // A missing scheme attribute reads as the empty string, so all such categories
                    // are grouped under one key.
                    String scheme = ((Element) node).getAttribute("scheme");
                    ArrayList<String> terms = (ArrayList<String>) result.objectForKey(scheme);
                    if (terms == null)
                        result.setObject(terms = new ArrayList<>(), scheme);
                    // For example, <category scheme="s" term="a"/> and <category scheme="s"
                    // term="b"/> give s mapped to [a, b].
                    terms.add(((Element) node).getAttribute("term"));
                }
        return result;
    }

    /** The matching nodes as the value of keyQuery (relative to each node) to the node's text. */
    public Dictionary dictionaryFromQuery(String query, String keyQuery)
    {
        Dictionary result = new Dictionary();
        Node[] nodes = nodesFromQuery(query);
        if (nodes != null)
            for (Node node : nodes)
                try {
                    String key = XPathFactory.newInstance().newXPath().evaluate(keyQuery, node);
                    // A later node with the same key replaces the earlier one; a bad keyQuery
                    // skips that node.
                    result.setObject(node.getTextContent().trim(), key);
                } catch (XPathExpressionException ignored) {
                }
        return result;
    }
}
