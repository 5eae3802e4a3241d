/*
 * Exercises the failure paths of XmlValidator, XsltTransformer and XPathEvaluator on small inline
 * documents and on schema files written to a JUnit temporary directory. Each test checks that a
 * problem comes back inside the result object, with its location where one exists, rather than as
 * an exception.
 */
package vellavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vellavel.transformer.XsltTransformer;
import vellavel.util.XPathEvaluator;
import vellavel.validator.XmlValidator;
import vellavel.validator.XmlValidator.Severity;
import vellavel.validator.XmlValidator.ValidationMessage;

/**
 * Error paths of the validator, the XSLT transformer and the XPath evaluator.
 */
class XmlToolsTest {

    @TempDir Path dir;

    @Test
    void aBrokenOrMissingSchemaIsOneErrorMessage() throws Exception {
        XmlValidator v = new XmlValidator();
        // The schema is cut off before its closing tag and none.xsd is never written, so one file
        // fails to parse and the other is missing.
        Path notASchema = Files.writeString(dir.resolve("bad.xsd"), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element/>");
        for (File schema : new File[] { notASchema.toFile(), dir.resolve("none.xsd").toFile() }) {
            List<ValidationMessage> messages = v.validateAgainstSchema("<a/>", schema).getMessages();
            // One message means the schema error alone, with no INFO line after it.
            assertEquals(1, messages.size());
            assertEquals(Severity.ERROR, messages.get(0).getSeverity());
        }
    }

    @Test
    void aMalformedDocumentFailsSchemaValidationAtItsLine() throws Exception {
        Path xsd = Files.writeString(dir.resolve("a.xsd"),
                "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"a\"/></xs:schema>");
        List<ValidationMessage> messages = new XmlValidator().validateAgainstSchema("<a>\n<b></a>", xsd.toFile()).getMessages();
        assertEquals(Severity.ERROR, messages.get(messages.size() - 1).getSeverity());
        assertEquals(2, messages.get(messages.size() - 1).getLine());
        assertTrue(messages.stream().noneMatch(m -> m.getSeverity() == Severity.INFO));
    }

    @Test
    void externalEntitiesAreNotLoaded() throws Exception {
        Path secret = Files.writeString(dir.resolve("secret.txt"), "SECRET");
        // An internal DTD declares an entity that points at the secret file through a file URI;
        // with external general entities off, the reference is not replaced by the file's text.
        String xml = "<!DOCTYPE a [<!ENTITY e SYSTEM \"" + secret.toUri() + "\">]><a>&e;</a>";
        XPathEvaluator.XPathResult r = new XPathEvaluator().evaluate(xml, "string(/a)");
        assertTrue(r.isSuccess());
        assertFalse(r.getTextResult().contains("SECRET"));
        XsltTransformer.TransformResult t = new XsltTransformer().transform(xml, XsltTransformer.getDefaultXslt());
        assertTrue(t.isSuccess());
        assertFalse(t.getOutput().contains("SECRET"));
        // The unloaded entity does not make the document malformed, so the first message is INFO.
        assertEquals(Severity.INFO, new XmlValidator().validateWellFormedness(xml).getMessages().get(0).getSeverity());
    }

    @Test
    void aBrokenDocumentFailsTheTransformWithItsLocation() {
        XsltTransformer.TransformResult r = new XsltTransformer().transform("<a>\n<b></a>", XsltTransformer.getDefaultXslt());
        assertFalse(r.isSuccess());
        // The location comes from the SAXParseException kept by the reader filter in
        // XsltTransformer, not from the transformer's error listener.
        assertTrue(r.getError().contains("line 2"), r.getError());
    }

    @Test
    void anEmptyExpressionOrUnparsableXmlFailsTheQuery() {
        XPathEvaluator ev = new XPathEvaluator();
        assertFalse(ev.evaluate("<a/>", "").isSuccess());
        XPathEvaluator.XPathResult r = ev.evaluate("<a>", "/a");
        assertFalse(r.isSuccess());
        assertTrue(r.getError() != null && !r.getError().isEmpty());
    }
}
