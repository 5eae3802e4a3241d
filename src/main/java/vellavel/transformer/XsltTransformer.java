package vellavel.transformer;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import vellavel.validator.XmlValidator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Applies an XSLT stylesheet to a document. A broken stylesheet or document comes back as a
 * failed result, never as an exception.
 */
public class XsltTransformer {

    public static class TransformResult {
        private final boolean success;
        private final String output;
        private final String error;

        private TransformResult(boolean success, String output, String error) {
            this.success = success;
            this.output = output;
            this.error = error;
        }

        public boolean isSuccess() { return success; }
        public String getOutput() { return output; }
        public String getError() { return error; }
    }

    public TransformResult transform(String xml, String xslt) {
        // The first error reported is kept: the exception thrown at the end often only says that
        // the stylesheet could not be compiled. A parse error keeps its line and column.
        TransformerException[] firstError = new TransformerException[1];
        SAXParseException[] parseError = new SAXParseException[1];
        ErrorListener listener = new ErrorListener() {
            @Override public void warning(TransformerException e) {}
            @Override public void error(TransformerException e) { if (firstError[0] == null) firstError[0] = e; }
            @Override public void fatalError(TransformerException e) throws TransformerException { error(e); throw e; }
        };
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            tf.setErrorListener(listener);
            Transformer t = tf.newTransformer(source(xslt, parseError));
            t.setErrorListener(listener);
            StringWriter w = new StringWriter();
            t.transform(source(xml, parseError), new StreamResult(w));
            return new TransformResult(true, w.toString(), null);
        } catch (Exception e) {
            SAXParseException pe = parseError[0];
            String error = pe != null
                    ? pe.getMessage() + " (line " + pe.getLineNumber() + ", column " + pe.getColumnNumber() + ")"
                    : firstError[0] != null ? firstError[0].getMessageAndLocation() : e.getMessage();
            return new TransformResult(false, null, error);
        }
    }

    /** The transformer sets its own error handler, so the parse errors are caught by a filter. */
    private static SAXSource source(String text, SAXParseException[] parseError) throws Exception {
        XMLReader reader = new XMLFilterImpl(XmlValidator.newReader()) {
            @Override public void fatalError(SAXParseException e) throws SAXException {
                parseError[0] = e;
                super.fatalError(e);
            }
        };
        return new SAXSource(reader, new InputSource(new StringReader(text)));
    }

    /** The stylesheet the XSLT panel starts with: an identity copy with indented output. */
    public static String getDefaultXslt() {
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
                    <xsl:output method="xml" indent="yes"/>
                    <xsl:strip-space elements="*"/>
                    <xsl:template match="@*|node()">
                        <xsl:copy>
                            <xsl:apply-templates select="@*|node()"/>
                        </xsl:copy>
                    </xsl:template>
                </xsl:stylesheet>""";
    }
}
