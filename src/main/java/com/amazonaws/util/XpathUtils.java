/*
 * Parses XML into DOM documents and evaluates XPath expressions against nodes. Input passes
 * through NamespaceRemovingInputStream before parsing, and all parsing uses one shared
 * DocumentBuilderFactory that the static initializer sets up once to reject DOCTYPE declarations.
 * asString returns trimmed text only when the expression is "." or selects a node, and null
 * otherwise, so callers can tell an absent element from an empty one.
 */
package com.amazonaws.util;

import com.amazonaws.logging.Log;
import com.amazonaws.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XpathUtils {
    private static Log log;
    private static DocumentBuilderFactory factory;

    public static String asString(String xpathExpression, Node node) throws XPathExpressionException {
        return evaluateAsString(xpathExpression, node);
    }

    public static XPath xpath() {
        // A new XPath object is created on every call, so no XPath instance is shared between
        // callers.
        return XPathFactory.newInstance().newXPath();
    }

    public static Document documentFrom(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
        InputStream namespaceRemovingInputStream = new NamespaceRemovingInputStream(inputStream);
        Document document = factory.newDocumentBuilder().parse(namespaceRemovingInputStream);
        namespaceRemovingInputStream.close();
        return document;
    }

    public static Document documentFrom(String str) throws IOException, ParserConfigurationException, SAXException {
        // The string is encoded as UTF-8 bytes and handed to the stream overload, so the same
        // wrapping and parser settings apply.
        return documentFrom(new ByteArrayInputStream(str.getBytes(StringUtils.UTF8)));
    }

    public static boolean isEmpty(Node node) {
        return node == null;
    }

    public static Node asNode(String xpathExpression, Node node) throws XPathExpressionException {
        // A null node yields null without evaluating anything; otherwise the first node the
        // expression selects is returned, or null if nothing matches.
        return node == null ? null : (Node) xpath().evaluate(xpathExpression, node, XPathConstants.NODE);
    }

    private static String evaluateAsString(String xpathExpression, Node node) throws XPathExpressionException {
        if (isEmpty(node)) {
            return null;
        }
        // The node check tells a missing element from an empty one: for "Name" on a node with no
        // Name child, asNode is null and the method returns null, while an empty <Name/> gives "".
        // The "." case skips the check because it always selects the context node itself.
        if (".".equals(xpathExpression) || asNode(xpathExpression, node) != null) {
            return xpath().evaluate(xpathExpression, node).trim();
        }
        return null;
    }

    static {
        log = LogFactory.getLog(XpathUtils.class);
        factory = DocumentBuilderFactory.newInstance();
        try {
            // Reject DOCTYPE declarations so external entities are never resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // If the parser rejects the feature, entity references are at least left unexpanded
            // instead.
            factory.setExpandEntityReferences(false);
        }
    }
}
