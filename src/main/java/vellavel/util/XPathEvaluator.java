/*
 * Evaluates an XPath expression against XML text and returns the outcome as an XPathResult, with
 * failures carried as a message rather than thrown. parse turns the text into a DOM through an
 * identity transform fed by the reader from XmlValidator.newReader. evaluate compiles the
 * expression once, tries it as a node-set, and falls back to its string value when it is not one.
 * Each node of a node-set is turned into text by toText, all of them sharing one serializer.
 */
package vellavel.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import vellavel.validator.XmlValidator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Runs an XPath expression on a document and gives its value as text.
 */
public class XPathEvaluator {

    public static class XPathResult {
        private final boolean success;
        private final String textResult;
        private final String error;

        private XPathResult(boolean success, String textResult, String error) {
            this.success = success;
            this.textResult = textResult;
            this.error = error;
        }

        public boolean isSuccess() { return success; }
        public String getTextResult() { return textResult; }
        public String getError() { return error; }
    }

    /**
     * A node-set gives one line per node; any other value (a number, a string, a boolean) is
     * given as text.
     */
    public XPathResult evaluate(String xml, String expression) {
        // Checked before the document is parsed, so an empty expression fails even when the XML is
        // broken too.
        if (expression == null || expression.isBlank())
            return new XPathResult(false, null, "Empty XPath expression");
        try {
            Document doc = parse(xml);
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression expr = xpath.compile(expression);
            NodeList nodes;
            try {
                nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
            } catch (XPathExpressionException notANodeSet) {
                // Reached for number, string and boolean results: count(//item) gives "2", with no
                // newline, unlike the node-set branch.
                return new XPathResult(true, expr.evaluate(doc), null);
            }
            // One serializer for all the nodes: a factory per node is slow on large node-sets.
            Transformer serializer = TransformerFactory.newInstance().newTransformer();
            // Without this each serialized element would start with its own XML declaration.
            serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringBuilder sb = new StringBuilder();
            // Every node, the last included, is followed by a newline: two id attributes with
            // values 1 and 2 give id="1"\nid="2"\n, and an empty node-set gives an empty string.
            for (int i = 0; i < nodes.getLength(); i++)
                sb.append(toText(nodes.item(i), serializer)).append('\n');
            return new XPathResult(true, sb.toString(), null);
        } catch (Exception e) {
            String msg = e.getMessage();
            // A compile failure carries the parser's own message in its cause; that inner message
            // becomes the error text.
            if (e instanceof XPathExpressionException && e.getCause() != null) msg = e.getCause().getMessage();
            return new XPathResult(false, null, msg);
        }
    }

    private static String toText(Node node, Transformer serializer) throws Exception {
        switch (node.getNodeType()) {
            case Node.ATTRIBUTE_NODE:
                // Only element and document nodes go through the serializer; attributes are
                // written as name="value" here.
                return node.getNodeName() + "=\"" + node.getNodeValue() + "\"";
            case Node.ELEMENT_NODE:
            case Node.DOCUMENT_NODE:
                StringWriter w = new StringWriter();
                serializer.transform(new DOMSource(node), new StreamResult(w));
                return w.toString();
            default:
                // Text, comment and other nodes give only their text content, so //item[2]/text()
                // yields Second item.
                return node.getTextContent();
        }
    }

    /** Parses the text into a namespace-aware DOM, loading no external entities. */
    public static Document parse(String xml) throws Exception {
        DOMResult dom = new DOMResult();
        // The DOMResult is given no node, so the transformer creates the Document that getNode
        // returns.
        TransformerFactory.newInstance().newTransformer().transform(
                new SAXSource(XmlValidator.newReader(), new InputSource(new StringReader(xml))), dom);
        return (Document) dom.getNode();
    }
}
