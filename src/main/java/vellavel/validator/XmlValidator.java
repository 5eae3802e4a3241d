/*
 * Runs XML text through a SAX parse, alone or under an XSD Validator, and gathers what the parser
 * reports into a ValidationResult. Both checks follow the same steps: a fresh result, its
 * collector installed as error handler, a parse, and any thrown exception turned into an ERROR
 * message; an INFO message is appended only when no ERROR was recorded. newReader builds the
 * reader both checks use, and the XPath and XSLT code parse with it too.
 */
package vellavel.validator;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks a document for well-formedness, or validates it against an XSD file.
 * Problems come back as messages, never as exceptions.
 */
public class XmlValidator {

    public enum Severity { ERROR, WARNING, INFO }

    public static class ValidationMessage {
        private final Severity severity;
        /**
         * Line and column come from SAXParseException, where -1 means unknown; messages built from
         * other exceptions use -1 for both.
         */
        private final int line;
        private final int column;
        private final String message;

        public ValidationMessage(Severity severity, int line, int column, String message) {
            this.severity = severity;
            this.line = line;
            this.column = column;
            this.message = message;
        }

        public Severity getSeverity() { return severity; }
        public int getLine() { return line; }
        public int getColumn() { return column; }
        public String getMessage() { return message; }
    }

    public static class ValidationResult {
        private final List<ValidationMessage> messages = new ArrayList<>();

        public List<ValidationMessage> getMessages() { return messages; }

        /**
         * Warnings don't count, so a document with warnings alone still gets the INFO message.
         */
        private boolean hasErrors() {
            return messages.stream().anyMatch(m -> m.getSeverity() == Severity.ERROR);
        }

        /** Collects the parser's warnings and errors; a fatal error still stops the parse. */
        private ErrorHandler collector() {
            return new ErrorHandler() {
                @Override public void warning(SAXParseException e) { add(Severity.WARNING, e); }
                @Override public void error(SAXParseException e) { add(Severity.ERROR, e); }
                // Rethrowing hands the fatal error to the catch in the calling method, which
                // records it once as an ERROR with its location.
                @Override public void fatalError(SAXParseException e) throws SAXParseException { throw e; }
            };
        }

        private void add(Severity severity, SAXParseException e) {
            messages.add(new ValidationMessage(severity, e.getLineNumber(), e.getColumnNumber(), e.getMessage()));
        }
    }

    public ValidationResult validateWellFormedness(String xml) {
        ValidationResult result = new ValidationResult();
        try {
            XMLReader reader = newReader();
            // Replaces the DefaultHandler set in newReader, whose error method does nothing, so
            // plain errors are kept.
            reader.setErrorHandler(result.collector());
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (SAXParseException e) {
            result.add(Severity.ERROR, e);
        } catch (Exception e) {
            // Errors with no parse location, such as a reader that cannot be built, are stored
            // with line and column -1.
            result.messages.add(new ValidationMessage(Severity.ERROR, -1, -1, e.getMessage()));
        }
        if (!result.hasErrors())
            result.messages.add(new ValidationMessage(Severity.INFO, -1, -1, "The document is well-formed."));
        return result;
    }

    public ValidationResult validateAgainstSchema(String xml, File schemaFile) {
        ValidationResult result = new ValidationResult();
        try {
            // A schema that cannot be read or parsed fails here, before the document is looked at,
            // and ends as a single ERROR.
            Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaFile);
            Validator validator = schema.newValidator();
            validator.setErrorHandler(result.collector());
            // The reader from newReader is passed in so the document is parsed with external
            // entities off, as in the well-formedness check.
            validator.validate(new SAXSource(newReader(), new InputSource(new StringReader(xml))));
        } catch (SAXParseException e) {
            result.add(Severity.ERROR, e);
        } catch (Exception e) {
            result.messages.add(new ValidationMessage(Severity.ERROR, -1, -1, e.getMessage()));
        }
        if (!result.hasErrors())
            result.messages.add(new ValidationMessage(Severity.INFO, -1, -1,
                    "The document is valid against " + schemaFile.getName() + "."));
        return result;
    }

    /** A namespace-aware reader that loads no external entities and no external DTD. */
    public static XMLReader newReader() throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // An Apache parser feature; setFeature throws if the parser does not recognise a feature,
        // and the callers report that as an ERROR.
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        XMLReader reader = spf.newSAXParser().getXMLReader();
        // Fatal errors are thrown without the default handler's print to standard error.
        reader.setErrorHandler(new DefaultHandler());
        return reader;
    }
}
