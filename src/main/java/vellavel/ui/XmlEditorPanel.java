/*
 * Edits the text of one XmlDocument in a syntax-highlighting XML editor styled from the
 * application settings, with a status bar showing the caret's line and column. Each insert or
 * remove in the editor is copied into the XmlDocument and then passed to an optional change
 * listener, both on a later event-queue turn. The panel can also pretty-print the text in place
 * and run literal find and replace over it. Both of these edit through the editor, so their
 * changes reach the document by that same sync path.
 */
package vellavel.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import vellavel.config.AppConfig;
import vellavel.model.XmlDocument;
import vellavel.transformer.XsltTransformer;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * XML text editor with syntax highlighting and theme colours.
 */
public class XmlEditorPanel extends JPanel {

    private final AppConfig cfg = AppConfig.get();

    private RSyntaxTextArea editor;
    private RTextScrollPane scrollPane;
    /**
     * The model kept in step with the editor; it supplies the starting text and receives every
     * later edit.
     */
    private XmlDocument document;

    public interface DocumentChangeListener {
        void onDocumentChanged(String newContent);
    }

    private DocumentChangeListener changeListener;

    public XmlEditorPanel(XmlDocument document) {
        this.document = document;
        setLayout(new BorderLayout());
        setBackground(cfg.bgEditor());
        createEditor();
    }

    private void createEditor() {
        editor = new RSyntaxTextArea();
        editor.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
        editor.setCodeFoldingEnabled(cfg.codeFolding());
        editor.setAntiAliasingEnabled(true);
        editor.setAutoIndentEnabled(cfg.autoIndent());
        editor.setTabSize(cfg.tabSize());
        editor.setTabsEmulated(cfg.tabsEmulated());
        editor.setBracketMatchingEnabled(cfg.bracketMatching());
        editor.setAnimateBracketMatching(cfg.animateBrackets());
        editor.setHighlightCurrentLine(cfg.highlightCurrentLine());

        // Apply theme colours
        editor.setBackground(cfg.bgEditor());
        editor.setForeground(cfg.fgNormal());
        editor.setCaretColor(cfg.fgNormal());
        editor.setCurrentLineHighlightColor(cfg.bgSelection());
        editor.setSelectionColor(cfg.bgSelection());
        editor.setSelectedTextColor(cfg.fgNormal());
        editor.setFont(cfg.editorFont());

        // Loaded before the document listener is attached, so this initial text does not echo back
        // into the document or fire a change notification.
        editor.setText(document.getContent());

        // Live document sync
        editor.getDocument().addDocumentListener(new DocumentListener() {
            // Attribute-only changes reported by changedUpdate leave the text unchanged, so only
            // inserts and removes sync.
            @Override public void insertUpdate(DocumentEvent e)  { notifyChange(); }
            @Override public void removeUpdate(DocumentEvent e)  { notifyChange(); }
            @Override public void changedUpdate(DocumentEvent e) {}
            private void notifyChange() {
                // Deferred so the copy runs after the current edit completes. The text is read
                // when the task runs, so a single setText that fires several events queues several
                // syncs that all see the final text, and the listener is called once per queued
                // task.
                SwingUtilities.invokeLater(() -> {
                    document.setContent(editor.getText());
                    if (changeListener != null) {
                        changeListener.onDocumentChanged(editor.getText());
                    }
                });
            }
        });

        // Wrap in scroll pane with themed gutter
        scrollPane = new RTextScrollPane(editor);
        scrollPane.setLineNumbersEnabled(cfg.lineNumbers());
        scrollPane.getGutter().setBackground(cfg.bgGutter());
        scrollPane.getGutter().setLineNumberColor(cfg.fgGutter());
        scrollPane.setBackground(cfg.bgEditor());
        scrollPane.getViewport().setBackground(cfg.bgEditor());
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        add(scrollPane, BorderLayout.CENTER);

        // Status bar
        JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 2));
        statusBar.setBackground(cfg.bgHeader());
        JLabel posLabel = new JLabel("Ln 1, Col 1");
        posLabel.setForeground(cfg.fgDim());
        posLabel.setFont(posLabel.getFont().deriveFont(11f));
        statusBar.add(posLabel);
        // Converts the caret offset to a 1-based line and column: for "ab\ncd" with the caret at
        // offset 4, the line index is 1 and that line starts at offset 3, giving "Ln 2, Col 2".
        editor.addCaretListener(e -> {
            int dot = editor.getCaretPosition();
            try {
                int line = editor.getLineOfOffset(dot) + 1;
                int col = dot - editor.getLineStartOffset(line - 1) + 1;
                posLabel.setText("Ln " + line + ", Col " + col);
            } catch (Exception ex) { /* ignore */ }
        });
        add(statusBar, BorderLayout.SOUTH);
    }

    public void setDocumentChangeListener(DocumentChangeListener l) { this.changeListener = l; }
    public String getText() { return editor.getText(); }

    /**
     * Puts the caret at the start so the top of the new text is in view.
     */
    public void setText(String t) {
        editor.setText(t);
        editor.setCaretPosition(0);
    }

    /**
     * Pretty-prints the editor text by sending it through a stylesheet transform with indentation
     * switched on, indenting by the configured tab size. Leading and trailing whitespace is
     * trimmed first, and blank text returns at once. The input is read by a namespace-aware SAX
     * parser that loads no external entities and no external DTD.
     */
    public void formatXml() {
        String content = editor.getText().trim();
        if (content.isEmpty()) return;
        try {
            // The identity stylesheet drops whitespace-only text, which would otherwise add blank
            // lines on each format.
            Transformer t = TransformerFactory.newInstance().newTransformer(
                new StreamSource(new StringReader(XsltTransformer.getDefaultXslt())));
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // The indent width is a processor-specific output property in the Apache namespace;
            // the standard INDENT key alone does not set a width.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                String.valueOf(cfg.tabSize()));
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader reader = spf.newSAXParser().getXMLReader();
            StringWriter w = new StringWriter();
            t.transform(new SAXSource(reader, new InputSource(new StringReader(content))), new StreamResult(w));
            // setText goes through the document listener, so the formatted text also reaches the
            // XmlDocument and any change listener.
            editor.setText(w.toString());
            editor.setCaretPosition(0);
        } catch (Exception ex) { /* keep original on error */ }
    }

    /**
     * Matching is literal, not a regular expression. A single replace searches from the caret and
     * then wraps to the start of the text. An empty find string replaces nothing.
     */
    public void findAndReplace(String find, String replace, boolean all) {
        if (find.isEmpty()) return;
        String text = editor.getText();
        // String.replace swaps every non-overlapping match from left to right in one pass, and the
        // whole text is then set at once; for "aaa" with find "aa", only the first two characters
        // are replaced.
        if (all) {
            editor.setText(text.replace(find, replace));
        } else {
            // For text "a-b-a" and find "a": a caret at 1 finds index 4, while a caret at 5 finds
            // nothing ahead, so the search wraps and picks index 0.
            int idx = text.indexOf(find, editor.getCaretPosition());
            if (idx < 0) idx = text.indexOf(find);
            if (idx >= 0) {
                // Selecting and then replacing the selection makes the edit in the editor's
                // document, so it flows through the listener like typed input.
                editor.select(idx, idx + find.length());
                editor.replaceSelection(replace);
            }
        }
    }

    public RSyntaxTextArea getEditor() { return editor; }
    public XmlDocument getDocument() { return document; }
}
