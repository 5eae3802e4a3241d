/*
 * Drives a real MainFrame on the Swing event thread through its menus, toolbar, panels and
 * dialogs, and reads the results back from the components. edt runs each step on the event thread
 * and waits for it, find walks the component tree with menu items included, and answer replies to
 * a modal dialog from a helper thread, since the step that opens it blocks until it closes. A
 * fresh frame is opened before each test and every window is disposed after it.
 */
package vellavel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vellavel.config.AppConfig;
import vellavel.i18n.I18n;

/**
 * The jobs of the main window, driven through its menus, toolbar and panels under a display.
 */
class MainFrameTest {

    /**
     * A root holding one or more int-typed item elements, used by the schema-validation test.
     */
    static final String XSD = """
            <xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema">
              <xs:element name="root">
                <xs:complexType><xs:sequence>
                  <xs:element name="item" type="xs:int" maxOccurs="unbounded"/>
                </xs:sequence></xs:complexType>
              </xs:element>
            </xs:schema>""";

    @TempDir Path dir;
    final I18n i18n = I18n.getInstance();
    MainFrame frame;

    @BeforeEach
    void open() throws Exception {
        // Made visible so that isShowing, focus and layout behave as they do for a user.
        frame = edt(() -> { MainFrame f = new MainFrame(); f.setVisible(true); return f; });
    }

    @AfterEach
    void close() throws Exception {
        // Disposing every window, not only the frame, also removes any dialog a test left open.
        edt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
    }

    // ─── helpers ─────────────────────────────────────────────────────────────

    static <T> T edt(Callable<T> c) throws Exception {
        // One-element array so the lambda can hand its result out of the event thread.
        Object[] out = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            // Checked exceptions are wrapped to pass through the Runnable; invokeAndWait then
            // rethrows the failure to the test inside an InvocationTargetException.
            try { out[0] = c.call(); } catch (Exception e) { throw new RuntimeException(e); }
        });
        // The editor posts its change notices with invokeLater; this lets them run.
        SwingUtilities.invokeAndWait(() -> {});
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    static <T> List<T> find(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Each component comes before its descendants, so get(0) picks the first match in tree
        // order.
        if (type.isInstance(c)) found.add(type.cast(c));
        // A JMenu keeps its items in its popup menu, not among its children, so they are walked
        // separately.
        if (c instanceof JMenu m)
            for (Component item : m.getMenuComponents()) found.addAll(find(item, type));
        if (c instanceof Container ct)
            for (Component child : ct.getComponents()) found.addAll(find(child, type));
        return found;
    }

    /** Clicks the menu item or button with the translated text of key, and lets the EDT settle. */
    void click(Component root, String key) throws Exception {
        edt(() -> {
            for (AbstractButton b : find(root, AbstractButton.class))
                if (i18n.t(key).equals(b.getText())) { b.doClick(); return null; }
            // AssertionError is not an Exception, so it escapes the catch in edt and reaches the
            // test through invokeAndWait.
            throw new AssertionError("no " + key);
        });
    }

    void menu(String key) throws Exception { click(frame.getJMenuBar(), key); }

    /** Waits on another thread for a showing component of the type, then acts on it in the EDT. */
    static <T extends Component> void answer(Class<T> type, Consumer<T> action) {
        // Polls every 50 ms up to 200 times, about 10 seconds, then gives up.
        Thread t = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows())
                    for (T c : find(w, type))
                        if (c.isShowing()) { SwingUtilities.invokeLater(() -> action.accept(c)); return; }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        });
        // A daemon, so a poller that never finds its component does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Must be called before the menu click that opens the chooser, since that click blocks until
     * the chooser closes.
     */
    static void choose(File f) {
        answer(JFileChooser.class, fc -> { fc.setSelectedFile(f); fc.approveSelection(); });
    }

    XmlEditorPanel editor() {
        // A tabbed pane hides the tabs that are not selected, so the visible editor is the current
        // tab's.
        for (XmlEditorPanel ep : find(frame, XmlEditorPanel.class)) if (ep.isVisible()) return ep;
        throw new AssertionError("no editor");
    }

    void type(String text) throws Exception { edt(() -> { editor().getEditor().setText(text); return null; }); }

    /**
     * Tab indexes as the tests use them: 0 for messages such as validation and saving, 1 for XPath
     * results, 2 for transform output.
     */
    String pane(int tab) throws Exception {
        MessagesPanel mp = find(frame, MessagesPanel.class).get(0);
        return edt(() -> find(mp.getComponentAt(tab), JTextPane.class).get(0).getText());
    }

    void xpath(String expression) throws Exception {
        MessagesPanel mp = find(frame, MessagesPanel.class).get(0);
        edt(() -> {
            JTextField field = find(mp, JTextField.class).get(0);
            field.setText(expression);
            // Fires the field's action listeners as pressing Enter would.
            field.postActionEvent();
            return null;
        });
    }

    /**
     * The first table in tree order; the tests read it as the attributes table.
     */
    JTable table() { return find(frame, JTable.class).get(0); }

    // ─── jobs ────────────────────────────────────────────────────────────────

    @Test
    void startsWithTheDefaultDocumentInTreeAndTable() throws Exception {
        // The default document has a root element named root and three attributes in all, and
        // starting up writes the config file with a [window] section.
        assertTrue(editor().getText().contains("<item id=\"2\">Second item</item>"));
        JTree tree = find(frame, JTree.class).get(0);
        assertEquals("root", edt(() -> tree.getModel().getChild(tree.getModel().getRoot(), 0).toString()));
        assertEquals(3, edt(() -> table().getRowCount()));
        assertTrue(Files.readString(AppConfig.get().getConfigPath()).contains("[window]"));
    }

    @Test
    void opensThroughTheMenuAndSaves() throws Exception {
        File f = dir.resolve("a.xml").toFile();
        Files.writeString(f.toPath(), "<a x=\"1\"/>");
        choose(f);
        menu("menu_open");
        assertEquals("<a x=\"1\"/>", editor().getText());
        assertEquals("a.xml", editor().getDocument().getTabTitle());

        type("<a x=\"2\"/>");
        // Editing marks the tab title with a trailing star, and saving clears the modified flag.
        assertTrue(editor().getDocument().getTabTitle().endsWith("*"));
        menu("menu_save");
        assertEquals("<a x=\"2\"/>", Files.readString(f.toPath(), StandardCharsets.UTF_8));
        assertFalse(editor().getDocument().isModified());
        assertTrue(pane(0).contains(i18n.t("message_saved", f.getAbsolutePath())));
    }

    @Test
    void saveAsAddsXmlOnlyToANameWithoutDot() throws Exception {
        // A name with no dot gets .xml added; notes.v2 already has one and is saved under that
        // exact name.
        choose(dir.resolve("notes").toFile());
        menu("menu_save_as");
        assertTrue(Files.exists(dir.resolve("notes.xml")));
        choose(dir.resolve("notes.v2").toFile());
        menu("menu_save_as");
        assertTrue(Files.exists(dir.resolve("notes.v2")));
    }

    @Test
    void aFileThatCannotBeReadGivesAnErrorAndNoTab() throws Exception {
        String[] shown = new String[1];
        // The message is captured on the event thread and read after the menu click returns, once
        // the dialog has closed.
        answer(JOptionPane.class, op -> { shown[0] = String.valueOf(op.getMessage()); op.setValue(JOptionPane.OK_OPTION); });
        int tabs = edt(() -> find(frame, XmlEditorPanel.class).size());
        File missing = dir.resolve("missing.xml").toFile();
        choose(missing);
        menu("menu_open");
        assertEquals(tabs, edt(() -> find(frame, XmlEditorPanel.class).size()));
        assertEquals(i18n.t("dialog_error_reading_file", missing.getPath()), shown[0]);
    }

    @Test
    void closingAModifiedTabAsksFirst() throws Exception {
        type("<changed/>");
        // Four answers to the save prompt in turn: Cancel and closing the prompt keep the tab, Yes
        // followed by a cancelled save dialog keeps it with its text, and No discards the edit and
        // closes it.
        answer(JOptionPane.class, op -> op.setValue(JOptionPane.CANCEL_OPTION));
        menu("menu_close_tab");
        assertEquals(1, edt(() -> find(frame, XmlEditorPanel.class).size()));
        answer(JOptionPane.class, op -> op.setValue(JOptionPane.CLOSED_OPTION));
        menu("menu_close_tab");
        assertEquals(1, edt(() -> find(frame, XmlEditorPanel.class).size()));
        answer(JOptionPane.class, op -> op.setValue(JOptionPane.YES_OPTION));
        // Both pollers start together; the chooser one keeps waiting until the save dialog appears
        // after the prompt.
        answer(JFileChooser.class, JFileChooser::cancelSelection);
        menu("menu_close_tab");
        assertEquals("<changed/>", editor().getText());
        answer(JOptionPane.class, op -> op.setValue(JOptionPane.NO_OPTION));
        menu("menu_close_tab");
        assertEquals(0, edt(() -> find(frame, XmlEditorPanel.class).size()));
        // With the last tab gone the attributes table is emptied too.
        assertEquals(0, edt(() -> table().getRowCount()));
    }

    @Test
    void exitStopsWhenThePromptIsClosedOrTheSaveDoesNotHappen() throws Exception {
        // Without the stop, exit calls System.exit and the test run ends there.
        answer(JOptionPane.class, op -> op.setValue(JOptionPane.CLOSED_OPTION));
        menu("menu_exit");
        // Answering Yes and then cancelling the save dialog must also stop the exit.
        answer(JOptionPane.class, op -> op.setValue(JOptionPane.YES_OPTION));
        answer(JFileChooser.class, JFileChooser::cancelSelection);
        menu("menu_exit");
        assertTrue(edt(frame::isShowing));
    }

    @Test
    void undoRestoresTheTextAndFindReplaceChangesIt() throws Exception {
        edt(() -> { editor().getEditor().insert("<!--x-->", 0); return null; });
        menu("menu_undo");
        assertFalse(editor().getText().contains("<!--x-->"));

        // With the caret at 0, Replace hits the first match, the opening tag of the first item,
        // leaving its closing tag and text as they were.
        edt(() -> { editor().getEditor().setCaretPosition(0); return null; });
        menu("menu_find_replace");
        Window dialog = edt(() -> {
            for (Window w : Window.getWindows()) if (w.isShowing() && w != frame) return w;
            return null;
        });
        edt(() -> {
            List<JTextField> fields = find(dialog, JTextField.class);
            fields.get(0).setText("item");
            fields.get(1).setText("entry");
            return null;
        });
        click(dialog, "button_replace");
        String once = editor().getText();
        assertTrue(once.contains("<entry id=\"1\">First item</item>"), once);
        click(dialog, "button_replace_all");
        // Replace All changes every remaining occurrence, text content included.
        assertFalse(editor().getText().contains("item"));
    }

    @Test
    void toolbarFindSelectsTheNextMatchAndWraps() throws Exception {
        JTextField field = find(find(frame, JToolBar.class).get(0), JTextField.class).get(0);
        RSyntaxTextArea area = editor().getEditor();
        edt(() -> { field.setText("item"); field.postActionEvent(); return null; });
        int first = edt(area::getSelectionStart);
        assertEquals("item", edt(area::getSelectedText));
        // The caret is put just past the start of the last match, so the next search finds nothing
        // after it and wraps back to the first match.
        edt(() -> { area.setCaretPosition(area.getText().lastIndexOf("item") + 1); field.postActionEvent(); return null; });
        assertEquals(first, edt(area::getSelectionStart));
    }

    @Test
    void formatIndentsTheDocumentAndLeavesBrokenTextAlone() throws Exception {
        type("<a><b>x</b></a>");
        menu("menu_format_xml");
        String formatted = editor().getText();
        // Two-space indentation; formatting again must change nothing.
        assertTrue(formatted.contains("\n  <b>x</b>\n"), formatted);
        menu("menu_format_xml");
        assertEquals(formatted, editor().getText());
        type("<a><b></a>");
        menu("menu_format_xml");
        assertEquals("<a><b></a>", editor().getText());
    }

    @Test
    void validatesWellFormedness() throws Exception {
        menu("menu_validate");
        assertTrue(pane(0).contains("INFO"), pane(0));
        type("<a>\n<b></a>");
        menu("menu_validate");
        // The error line carries its location, and no INFO follows because an ERROR was recorded.
        assertTrue(pane(0).contains("ERROR [line 2, col "), pane(0));
        assertFalse(pane(0).contains("INFO"));
    }

    @Test
    void validatesAgainstASchema() throws Exception {
        File xsd = dir.resolve("items.xsd").toFile();
        Files.writeString(xsd.toPath(), XSD);
        type("<root><item>1</item><item>2</item></root>");
        // Each answer is used once, so the chooser is answered again for the second validation.
        choose(xsd);
        menu("menu_validate_schema");
        assertTrue(pane(0).contains("items.xsd"), pane(0));
        assertFalse(pane(0).contains("ERROR"));

        type("<root><item>one</item><other/></root>");
        choose(xsd);
        menu("menu_validate_schema");
        assertTrue(pane(0).contains("ERROR [line 1"), pane(0));
        assertTrue(pane(0).contains("'one'"), pane(0));
        assertTrue(pane(0).contains("other"), pane(0));
    }

    @Test
    void transformsWithTheDefaultAndABrokenStylesheet() throws Exception {
        type("<a><b/></a>");
        menu("menu_transform");
        // The default stylesheet indents by four spaces.
        assertTrue(pane(2).contains("<a>\n    <b/>\n</a>"), pane(2));

        XsltPanel xp = find(frame, XsltPanel.class).get(0);
        edt(() -> { find(xp, RSyntaxTextArea.class).get(0).setText("<xsl:stylesheet version=\"1.0\""); return null; });
        click(xp, "toolbar_transform");
        assertTrue(pane(2).contains("line 1"), pane(2));
    }

    @Test
    void f6InTheEditorTransformsAndKeepsTheFocus() throws Exception {
        RSyntaxTextArea area = editor().getEditor();
        edt(area::requestFocusInWindow);
        // Focus arrives asynchronously; wait up to about 5 seconds for it.
        for (int i = 0; i < 100 && !edt(area::isFocusOwner); i++) Thread.sleep(50);
        // A KEY_PRESSED for F6 with no modifiers, dispatched straight to the editor area.
        edt(() -> { area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                KeyEvent.VK_F6, KeyEvent.CHAR_UNDEFINED)); return null; });
        assertTrue(pane(2).contains("<item id=\"2\">Second item</item>"), pane(2));
        assertTrue(edt(area::isFocusOwner));
    }

    @Test
    void loadsAStylesheetIntoTheXsltPanel() throws Exception {
        File xsl = dir.resolve("names.xsl").toFile();
        Files.writeString(xsl.toPath(), """
                <xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
                  <xsl:output method="text"/>
                  <xsl:template match="/"><xsl:value-of select="count(//item)"/></xsl:template>
                </xsl:stylesheet>""");
        XsltPanel xp = find(frame, XsltPanel.class).get(0);
        choose(xsl);
        click(xp, "button_load_xslt");
        click(xp, "toolbar_transform");
        // A text-output stylesheet counting the items gives just 2, so the pane holds the
        // transform output alone.
        assertEquals("2", pane(2));
    }

    @Test
    void xpathGivesNodesValuesAndErrors() throws Exception {
        xpath("//item/@id");
        // Attribute nodes come as name="value", one per line with a trailing newline;
        // count(//item) is a number and comes back with no newline.
        assertEquals("id=\"1\"\nid=\"2\"\n", pane(1));
        xpath("//element");
        assertEquals("<element attribute=\"value\">Text content</element>\n", pane(1));
        xpath("//item[2]/text()");
        assertEquals("Second item\n", pane(1));
        xpath("count(//item)");
        assertEquals("2", pane(1));
        xpath("//item[");
        assertFalse(pane(1).isEmpty());
        // A broken expression shows an error in place of the earlier result, and that error does
        // not contain the expression text.
        assertFalse(pane(1).contains("item"), pane(1));
    }

    @Test
    void treeAndAttributesFollowEachEdit() throws Exception {
        type("<doc><p lang=\"fr\" n=\"3\">t</p></doc>");
        JTree tree = find(frame, JTree.class).get(0);
        assertEquals("doc", edt(() -> tree.getModel().getChild(tree.getModel().getRoot(), 0).toString()));
        // p carries two attributes, lang and n, so two rows; column 2 holds the element and column
        // 1 the value.
        assertEquals(2, edt(() -> table().getRowCount()));
        assertEquals("p", edt(() -> table().getValueAt(0, 2)));
        assertEquals("fr", edt(() -> table().getValueAt(0, 1)));
        assertFalse(edt(() -> table().isCellEditable(0, 1)));

        // Unfinished text: the tree root shows the parse-error label and the table is emptied.
        type("<doc><p lang=");
        assertEquals(i18n.t("tree_parse_error"), edt(() -> tree.getModel().getRoot().toString()));
        assertEquals(0, edt(() -> table().getRowCount()));
    }

    @Test
    void leftColumnHasTheConfiguredWidthAndTheTreeMostOfItsHeight() throws Exception {
        XmlTreePanel tree = find(frame, XmlTreePanel.class).get(0);
        JSplitPane main = (JSplitPane) tree.getParent().getParent();
        // The divider is placed once the window is first laid out and painted.
        for (int i = 0; i < 100 && edt(main::getDividerLocation) < 0; i++) Thread.sleep(50);
        assertEquals(AppConfig.get().treePanelWidth(), edt(main::getDividerLocation));
        // The tree takes most of the left column, so it is taller than the attributes panel.
        assertTrue(edt(() -> tree.getHeight() > find(frame, AttributesPanel.class).get(0).getHeight()));
    }

    @Test
    void viewMenuHidesAndShowsPanels() throws Exception {
        XsltPanel xp = find(frame, XsltPanel.class).get(0);
        // The menu item toggles: one click hides the panel, a second shows it again.
        menu("menu_show_xslt_panel");
        assertFalse(xp.isVisible());
        menu("menu_show_xslt_panel");
        assertTrue(xp.isVisible());
    }

    @Test
    void aboutShowsItsTextAndCloses() throws Exception {
        String[] text = new String[1];
        answer(AboutDialog.class, d -> {
            // The first label holds the HTML text and the first button is the close button.
            text[0] = find(d, JLabel.class).get(0).getText();
            find(d, JButton.class).get(0).doClick();
        });
        menu("menu_about");
        assertEquals(i18n.t("about_html"), text[0]);
        assertFalse(edt(() -> Arrays.stream(frame.getOwnedWindows()).anyMatch(w -> w instanceof AboutDialog && w.isShowing())));
    }

    @Test
    void everyLanguageRelabelsTheWindow() throws Exception {
        // Matches a key-like word such as menu_open anywhere in a text, so an untranslated key
        // left on any label fails the test.
        Pattern rawKey = Pattern.compile("[a-z]+_[a-z_]+");
        for (String language : I18n.LANGUAGES.keySet()) {
            edt(() -> {
                // Language names are the keys of I18n.LANGUAGES and also the texts of the radio
                // items in the language menu.
                for (JRadioButtonMenuItem item : find(frame.getJMenuBar(), JRadioButtonMenuItem.class))
                    if (item.getText().equals(language)) item.doClick();
                return null;
            });
            List<String> texts = edt(() -> {
                List<String> all = new ArrayList<>(List.of(frame.getTitle()));
                // The root pane also holds the menu bar, so menu items are checked along with
                // toolbar and panel buttons.
                for (AbstractButton b : find(frame.getRootPane(), AbstractButton.class)) all.add(b.getText());
                for (JLabel l : find(frame.getContentPane(), JLabel.class)) all.add(l.getText());
                MessagesPanel mp = find(frame, MessagesPanel.class).get(0);
                for (int i = 0; i < mp.getTabCount(); i++) all.add(mp.getTitleAt(i));
                for (int c = 0; c < table().getColumnCount(); c++) all.add(table().getColumnName(c));
                all.add(find(frame, JTree.class).get(0).getModel().getRoot().toString());
                return all;
            });
            assertEquals(language, i18n.getCurrentLanguage());
            for (String text : texts)
                assertFalse(text != null && rawKey.matcher(text).find(), language + ": " + text);
        }
        // The language switch stays in the shared I18n instance, so it is set back to FRA for the
        // other tests.
        i18n.setLanguageCode("FRA");
    }

    @Test
    void statusShowsLineAndColumnOfTheCaret() throws Exception {
        type("ab\ncd");
        edt(() -> { editor().getEditor().setCaretPosition(4); return null; });
        assertTrue(edt(() -> find(editor(), JLabel.class).stream().anyMatch(l -> "Ln 2, Col 2".equals(l.getText()))));
    }
}
