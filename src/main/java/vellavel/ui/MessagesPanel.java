/*
 * Shows the output of three tools in one tabbed pane: validation messages, XPath query results
 * with an input row for the expression, and transform output. Each tool writes to a read-only
 * monospaced text pane inside a scroll pane. The tabs are added in a fixed order, and the title
 * refresh and every show method select a tab by that index, so the order must stay messages,
 * XPath, transform. The XPath tab does no evaluation itself: it hands the typed expression to a
 * registered callback, which can answer through showXPathResult. Showing validation, XPath or
 * transform results replaces that pane's text, while appendMessage adds to the messages pane.
 */
package vellavel.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import vellavel.config.AppConfig;
import vellavel.i18n.I18n;
import vellavel.validator.XmlValidator;

/**
 * Tabbed panel with tabs:
 *   - Messages  : validation warnings/errors
 *   - XPath     : XPath query results
 *   - Transform : XSLT output
 */
public class MessagesPanel extends JTabbedPane {

    private final AppConfig cfg = AppConfig.get();
    private final I18n i18n = I18n.getInstance();

    private JTextPane messagesArea;
    private JTextPane xpathResultArea;
    private JTextPane transformResultArea;
    private JButton runBtn;
    /**
     * Stays null until setXPathCallback is called; until then, pressing Run or Enter does nothing.
     */
    private XPathCallback xpathCallback;

    public MessagesPanel() {
        setBackground(cfg.bgPanel());
        setForeground(cfg.fgNormal());

        messagesArea = createTextPane();
        xpathResultArea = createTextPane();
        transformResultArea = createTextPane();

        // XPath tab with input
        JPanel xpathPanel = new JPanel(new BorderLayout());
        xpathPanel.setBackground(cfg.bgPanel());
        JPanel xpathInputPanel = new JPanel(new BorderLayout(4, 0));
        xpathInputPanel.setBackground(cfg.bgHeader());
        xpathInputPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        JLabel xpathLabel = new JLabel("XPath: ");
        xpathLabel.setForeground(cfg.fgDim());
        xpathInputPanel.add(xpathLabel, BorderLayout.WEST);
        // Starts with "//" as a partial expression; the text is trimmed before it reaches the
        // callback, so surrounding spaces never reach evaluation.
        JTextField xpathField = new JTextField("//");
        xpathField.setBackground(cfg.bgField());
        xpathField.setForeground(cfg.fgNormal());
        xpathField.setCaretColor(cfg.fgNormal());
        xpathField.setBorder(BorderFactory.createLineBorder(cfg.fgBorder()));
        xpathField.setFont(new Font("Monospaced", Font.PLAIN, 12));
        xpathInputPanel.add(xpathField, BorderLayout.CENTER);
        runBtn = new JButton(i18n.t("button_run"));
        ButtonStyles.primary(runBtn);
        runBtn.addActionListener(e -> {
            if (xpathCallback != null) xpathCallback.evaluate(xpathField.getText().trim());
        });
        // Enter in the field goes through the button's click, so both paths share the one null
        // check and trim in the button's listener.
        xpathField.addActionListener(e -> runBtn.doClick());
        xpathInputPanel.add(runBtn, BorderLayout.EAST);
        xpathPanel.add(xpathInputPanel, BorderLayout.NORTH);
        xpathPanel.add(wrapScroll(xpathResultArea), BorderLayout.CENTER);

        addTab(i18n.t("tab_messages"), wrapScroll(messagesArea));
        addTab(i18n.t("tab_xpath"), xpathPanel);
        addTab(i18n.t("tab_transform_result"), wrapScroll(transformResultArea));

        // Runs after all three addTab calls because setForegroundAt and setBackgroundAt only reach
        // tabs that already exist.
        for (int i = 0; i < getTabCount(); i++) {
            setForegroundAt(i, cfg.fgNormal());
            setBackgroundAt(i, cfg.bgToolbar());
        }
    }

    public void setXPathCallback(XPathCallback cb) { this.xpathCallback = cb; }

    /**
     * Titles are set by position 0, 1 and 2, matching the order in which the constructor adds the
     * tabs; the Run button label is refreshed too, since it is the only other translated text
     * here.
     */
    public void updateTexts() {
        setTitleAt(0, i18n.t("tab_messages"));
        setTitleAt(1, i18n.t("tab_xpath"));
        setTitleAt(2, i18n.t("tab_transform_result"));
        runBtn.setText(i18n.t("button_run"));
    }

    private JTextPane createTextPane() {
        JTextPane p = new JTextPane();
        p.setBackground(cfg.bgConsole());
        p.setForeground(cfg.fgNormal());
        p.setEditable(false);
        p.setFont(new Font("Monospaced", Font.PLAIN, 12));
        p.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        return p;
    }

    private JScrollPane wrapScroll(JComponent c) {
        JScrollPane sp = new JScrollPane(c);
        sp.setBackground(cfg.bgConsole());
        sp.getViewport().setBackground(cfg.bgConsole());
        sp.setBorder(BorderFactory.createEmptyBorder());
        return sp;
    }

    public void showValidationResults(List<XmlValidator.ValidationMessage> messages) {
        setSelectedIndex(0);
        StyledDocument doc = messagesArea.getStyledDocument();
        try {
            doc.remove(0, doc.getLength());
            for (XmlValidator.ValidationMessage msg : messages) {
                SimpleAttributeSet a = new SimpleAttributeSet();
                switch (msg.getSeverity()) {
                    case ERROR:
                        StyleConstants.setForeground(a, cfg.fgError());
                        StyleConstants.setBold(a, true);
                        doc.insertString(doc.getLength(), "\u2717 ERROR", a);
                        break;
                    case WARNING:
                        StyleConstants.setForeground(a, cfg.fgWarning());
                        doc.insertString(doc.getLength(), "\u26a0 WARNING", a);
                        break;
                    case INFO:
                        StyleConstants.setForeground(a, cfg.fgSuccess());
                        doc.insertString(doc.getLength(), "\u2713 INFO", a);
                        break;
                }
                SimpleAttributeSet loc = new SimpleAttributeSet();
                StyleConstants.setForeground(loc, cfg.fgGutter());
                // A line of 0 or less means no position is known, so the whole bracket is left
                // out, column included.
                if (msg.getLine() > 0) {
                    doc.insertString(doc.getLength(), " [line " + msg.getLine() + ", col " + msg.getColumn() + "]", loc);
                }
                SimpleAttributeSet norm = new SimpleAttributeSet();
                StyleConstants.setForeground(norm, cfg.fgNormal());
                doc.insertString(doc.getLength(), ": " + msg.getMessage() + "\n", norm);
            }
        } catch (BadLocationException e) { /* ignore */ }
    }

    /**
     * Success shows the result in the element colour and failure in the error colour; the previous
     * result is replaced, not appended to.
     */
    public void showXPathResult(String result, boolean success) {
        setSelectedIndex(1);
        writeToPane(xpathResultArea, result, success ? cfg.fgElement() : cfg.fgError());
    }

    public void showTransformResult(String result, boolean success) {
        setSelectedIndex(2);
        writeToPane(transformResultArea, result, success ? cfg.fgNormal() : cfg.fgError());
    }

    /**
     * Adds a line at the end without clearing the pane or switching tabs, so callers can add to
     * the output of showValidationResults or start a fresh log with clearMessages. Font family and
     * size are set on the attributes to match the pane's own monospaced 12-point font.
     */
    public void appendMessage(String text, Color color) {
        StyledDocument doc = messagesArea.getStyledDocument();
        try {
            SimpleAttributeSet a = new SimpleAttributeSet();
            StyleConstants.setForeground(a, color);
            StyleConstants.setFontFamily(a, "Monospaced");
            StyleConstants.setFontSize(a, 12);
            doc.insertString(doc.getLength(), text + "\n", a);
        } catch (BadLocationException e) { /* ignore */ }
    }

    public void clearMessages() {
        try { messagesArea.getStyledDocument().remove(0, messagesArea.getStyledDocument().getLength()); }
        catch (BadLocationException e) { /* ignore */ }
    }

    /**
     * Replaces the whole document with the text in one style run; because the document is emptied
     * first, inserting at offset 0 is the same as appending.
     */
    private void writeToPane(JTextPane pane, String text, Color color) {
        StyledDocument doc = pane.getStyledDocument();
        try {
            doc.remove(0, doc.getLength());
            SimpleAttributeSet a = new SimpleAttributeSet();
            StyleConstants.setForeground(a, color);
            StyleConstants.setFontFamily(a, "Monospaced");
            StyleConstants.setFontSize(a, 12);
            doc.insertString(0, text, a);
        } catch (BadLocationException e) { /* ignore */ }
    }

    public interface XPathCallback { void evaluate(String expression); }
}
