/*
 * Builds the main editor window: a toolbar on top, a structure tree and attribute panel on the
 * left, tabbed XML editors in the centre, an XSLT panel on the right and a messages panel below,
 * all coloured and sized from AppConfig values. Menu items, toolbar buttons and the panel
 * callbacks go through activeEditor(), so validating, transforming, XPath, formatting, search and
 * saving act on the selected tab's text only and do nothing when no editor tab is selected. Each
 * editor panel's change listener refreshes the tree, the attribute panel and that panel's tab
 * title. Switching tabs refreshes the tree and attributes as well. A language change rebuilds the
 * menu bar and toolbar and asks each panel to update its own texts. Closing a tab or the window
 * asks about unsaved documents, reuses saveFile, and then reads the modified flag to learn whether
 * the save really happened.
 */
package vellavel.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;

import vellavel.config.AppConfig;
import vellavel.i18n.I18n;
import vellavel.model.XmlDocument;
import vellavel.transformer.XsltTransformer;
import vellavel.util.XPathEvaluator;
import vellavel.validator.XmlValidator;

/**
 * Fenêtre principale de JXE.
 * Layout : toolbar / [tree+attrs | tabs | xslt] / messages
 * Tous les paramètres GUI sont lus depuis AppConfig.
 */
public class MainFrame extends JFrame {

    private static final String SOFTWARE_PREFIX = "JC0";
    private static final String SUPPORT_SOFTWARE_PREFIX = "JX0";

    /**
     * Both are shared singletons. The constructor's super call uses I18n.getInstance() directly
     * because instance fields are not yet initialised when super() runs.
     */
    private final AppConfig cfg = AppConfig.get();
    private final I18n i18n = I18n.getInstance();

    // ─── Composants ──────────────────────────────────────────────────────────
    private JSplitPane mainSplitPane;
    /**
     * The split panes are kept as fields so the View menu can reach them: mainSplitPane's left
     * component is the whole tree/attributes split.
     */
    private JSplitPane centerSplitPane;
    private JSplitPane verticalSplitPane;

    private XmlTreePanel treePanel;
    private AttributesPanel attributesPanel;
    private MessagesPanel messagesPanel;
    private XsltPanel xsltPanel;
    private JTabbedPane editorTabs;
    private JToolBar toolbar;

    // ─── Logique ─────────────────────────────────────────────────────────────
    private final XmlValidator    validator = new XmlValidator();
    /**
     * These helpers are created once per window and reused for every tab; each call is given the
     * editor text explicitly.
     */
    private final XsltTransformer transformer = new XsltTransformer();
    private final XPathEvaluator  xpathEval  = new XPathEvaluator();

    /**
     * The order matters. buildUI sets the BorderLayout that setupToolbar relies on when it adds at
     * NORTH. buildUI also creates treePanel and attributesPanel, which the tab added by
     * newDocument updates straight away.
     */
    public MainFrame() {
        super(I18n.getInstance().t("app_title"));
        // Without DO_NOTHING_ON_CLOSE the frame would close before exitApplication could ask about
        // unsaved tabs or let the user cancel.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setSize(cfg.windowWidth(), cfg.windowHeight());
        setMinimumSize(new Dimension(cfg.windowMinWidth(), cfg.windowMinHeight()));
        setLocationRelativeTo(null);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exitApplication();
            }
        });

        // Create the panels and split panes first; the menu and toolbar built next act on them.
        buildUI();
        setupMenuBar();
        setupToolbar();
        newDocument();
    }

    // ─── Construction de l'UI ─────────────────────────────────────────────────

    private void buildUI() {
        getContentPane().setBackground(cfg.bgPanel());
        getContentPane().setLayout(new BorderLayout());

        // Panneau gauche
        treePanel      = new XmlTreePanel();
        attributesPanel = new AttributesPanel();
        JSplitPane leftPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, treePanel, attributesPanel);
        // attrPanelRatio is a percentage for the attributes panel. For example, 30 gives a resize
        // weight of 0.7, so the tree receives 70% of any extra height when the split is resized.
        leftPane.setResizeWeight(1.0 - cfg.attrPanelRatio() / 100.0);
        leftPane.setDividerSize(4);
        leftPane.setBackground(cfg.bgPanel());
        leftPane.setBorder(BorderFactory.createEmptyBorder());

        // Onglets
        editorTabs = new JTabbedPane();
        editorTabs.setBackground(cfg.bgPanel());
        editorTabs.setForeground(cfg.fgNormal());
        editorTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        // This fires on selection changes, including the setSelectedIndex call in addEditorTab, so
        // the tree follows whichever tab is shown.
        editorTabs.addChangeListener(e -> onActiveTabChanged());

        // Panneau XSLT
        xsltPanel = new XsltPanel();
        // The XSLT panel passes its own stylesheet text, and the run goes through the same path as
        // the menu item and toolbar button.
        xsltPanel.setTransformCallback(this::runTransform);
        xsltPanel.setPreferredSize(new Dimension(cfg.xsltPanelWidth(), 0));

        // Messages
        messagesPanel = new MessagesPanel();
        messagesPanel.setPreferredSize(new Dimension(0, cfg.messagesPanelHeight()));
        // XPath expressions typed in the messages panel are evaluated against the selected tab's
        // current text.
        messagesPanel.setXPathCallback(this::evaluateXPath);

        // Center split
        centerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editorTabs, xsltPanel);
        centerSplitPane.setResizeWeight(cfg.centerSplitWeight());
        centerSplitPane.setDividerSize(4);
        centerSplitPane.setBackground(cfg.bgPanel());
        centerSplitPane.setBorder(BorderFactory.createEmptyBorder());

        // Main split
        mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, centerSplitPane);
        mainSplitPane.setResizeWeight(cfg.leftSplitWeight());
        mainSplitPane.setDividerSize(4);
        mainSplitPane.setBackground(cfg.bgPanel());
        mainSplitPane.setBorder(BorderFactory.createEmptyBorder());

        // Vertical split
        verticalSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mainSplitPane, messagesPanel);
        verticalSplitPane.setResizeWeight(cfg.verticalSplitWeight());
        verticalSplitPane.setDividerSize(4);
        verticalSplitPane.setBackground(cfg.bgPanel());
        verticalSplitPane.setBorder(BorderFactory.createEmptyBorder());

        // Split panes bind F6 to "toggleFocus"; a binding with no action leaves F6 to the Transform menu item.
        for (JSplitPane sp : new JSplitPane[] { leftPane, centerSplitPane, mainSplitPane, verticalSplitPane })
            sp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), "none");

        // The outer vertical split holds the messages panel below everything else, so it spans the
        // full window width.
        getContentPane().add(verticalSplitPane, BorderLayout.CENTER);
    }

    // ─── Menu bar ────────────────────────────────────────────────────────────

    private void setupMenuBar() {
        // This method is called again on each language change. It builds a complete new menu bar
        // and replaces the old one through setJMenuBar, so every label is read again from i18n.
        JMenuBar menuBar = new JMenuBar();
        menuBar.setBackground(cfg.bgToolbar());
        menuBar.setBorder(BorderFactory.createEmptyBorder());

        // Fichier
        JMenu fileMenu = createMenu(i18n.t("menu_file"));
        fileMenu.add(createMenuItem(i18n.t("menu_new"), KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK,
                e -> newDocument()));
        fileMenu.add(createMenuItem(i18n.t("menu_open"), KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK,
                e -> openFile()));
        fileMenu.add(createMenuItem(i18n.t("menu_save"), KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK,
                e -> saveFile(false)));
        fileMenu.add(createMenuItem(i18n.t("menu_save_as"), KeyEvent.VK_S,
                InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, e -> saveFile(true)));
        fileMenu.addSeparator();
        fileMenu.add(createMenuItem(i18n.t("menu_close_tab"), KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK,
                e -> closeCurrentTab()));
        fileMenu.addSeparator();
        fileMenu.add(createMenuItem(i18n.t("menu_exit"), KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK,
                e -> exitApplication()));
        menuBar.add(fileMenu);

        // Édition
        JMenu editMenu = createMenu(i18n.t("menu_edit"));
        editMenu.add(createMenuItem(i18n.t("menu_undo"), KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK,
                e -> undo()));
        editMenu.add(createMenuItem(i18n.t("menu_redo"), KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK,
                e -> redo()));
        editMenu.addSeparator();
        editMenu.add(createMenuItem(i18n.t("menu_cut"), KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK,
                e -> activeEditor().ifPresent(ed -> ed.getEditor().cut())));
        editMenu.add(createMenuItem(i18n.t("menu_copy"), KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK,
                e -> activeEditor().ifPresent(ed -> ed.getEditor().copy())));
        editMenu.add(createMenuItem(i18n.t("menu_paste"), KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK,
                e -> activeEditor().ifPresent(ed -> ed.getEditor().paste())));
        editMenu.addSeparator();
        editMenu.add(createMenuItem(i18n.t("menu_format_xml"), KeyEvent.VK_F,
                InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, e -> formatCurrentDoc()));
        editMenu.addSeparator();
        editMenu.add(createMenuItem(i18n.t("menu_find_replace"), KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK,
                e -> showFindReplace()));
        menuBar.add(editMenu);

        // Document
        JMenu docMenu = createMenu(i18n.t("menu_document"));
        // F5 with no modifier validates well-formedness only; a key of 0, as on the next line,
        // gives the item no accelerator.
        docMenu.add(createMenuItem(i18n.t("menu_validate"), KeyEvent.VK_F5, 0,
                e -> validateCurrentDoc()));
        docMenu.add(createMenuItem(i18n.t("menu_validate_schema"), 0, 0, e -> validateWithSchema()));
        docMenu.addSeparator();
        // F6 reaches this item only because buildUI unbinds F6 from the split panes.
        docMenu.add(createMenuItem(i18n.t("menu_transform"), KeyEvent.VK_F6, 0,
                e -> runTransform(xsltPanel.getXsltContent())));
        menuBar.add(docMenu);

        // Affichage
        JMenu viewMenu = createMenu(i18n.t("menu_view"));
        JCheckBoxMenuItem showTree = new JCheckBoxMenuItem(i18n.t("menu_show_structure_tree"), true);
        styleCheckItem(showTree);
        // The left component is the whole tree/attributes split, so both panels are hidden or
        // shown together.
        showTree.addActionListener(e -> mainSplitPane.getLeftComponent().setVisible(showTree.isSelected()));
        viewMenu.add(showTree);

        JCheckBoxMenuItem showXslt = new JCheckBoxMenuItem(i18n.t("menu_show_xslt_panel"), true);
        styleCheckItem(showXslt);
        showXslt.addActionListener(e -> xsltPanel.setVisible(showXslt.isSelected()));
        viewMenu.add(showXslt);

        JCheckBoxMenuItem showMsg = new JCheckBoxMenuItem(i18n.t("menu_show_messages_panel"), true);
        styleCheckItem(showMsg);
        showMsg.addActionListener(e -> messagesPanel.setVisible(showMsg.isSelected()));
        viewMenu.add(showMsg);

        viewMenu.addSeparator();
        viewMenu.add(createMenuItem(i18n.t("menu_open_config"), 0, 0, e -> openConfigFile()));
        menuBar.add(viewMenu);

        // The language menu is built separately because each of its items has to read the current
        // language code for its initial selection.
        menuBar.add(createLanguageMenu());

        // Aide
        JMenu helpMenu = createMenu(i18n.t("menu_help"));
        // openSupportLink appends the software and language query parameters to each of these base
        // addresses.
        helpMenu.add(createMenuItem(i18n.t("menu_online_help"), 0, 0,
                e -> openSupportLink("https://help.vendor.example/")));
        helpMenu.add(createMenuItem(i18n.t("menu_forum"), 0, 0,
                e -> openSupportLink("https://forum.vendor.example/")));
        helpMenu.add(createMenuItem(i18n.t("menu_tutorials"), 0, 0,
                e -> openSupportLink("https://tutorials.vendor.example/")));
        helpMenu.addSeparator();
        helpMenu.add(createMenuItem(i18n.t("menu_about"), 0, 0, e -> showAbout()));
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
        // The new menu bar changes the frame's layout, so the frame is revalidated to lay it out
        // again.
        revalidate();
    }

    private JMenu createLanguageMenu() {
        JMenu languageMenu = createMenu(i18n.t("menu_language"));
        ButtonGroup group = new ButtonGroup();
        // Each entry in LANGUAGES has its display name as key and its code as value. The
        // ButtonGroup keeps exactly one item selected, starting with the item whose code matches
        // the current language.
        for (String language : I18n.LANGUAGES.keySet()) {
            String languageCode = I18n.LANGUAGES.get(language);
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(language);
            item.setSelected(languageCode.equals(i18n.getCurrentLanguageCode()));
            item.setForeground(cfg.fgNormal());
            item.setBackground(cfg.bgToolbar());
            // FontStyles derives the font from the item's current font and its own label text,
            // since each label is shown in its own language.
            item.setFont(FontStyles.fontForText(item.getFont(), language));
            // The code is stored as the action command so the listener can read it from the event
            // instead of capturing the loop variable.
            item.setActionCommand(languageCode);
            item.addActionListener(e -> {
                // The whole UI is refreshed only when setLanguageCode reports success.
                if (i18n.setLanguageCode(e.getActionCommand())) {
                    refreshLocalizedText();
                }
            });
            group.add(item);
            languageMenu.add(item);
        }
        return languageMenu;
    }

    // ─── Toolbar ─────────────────────────────────────────────────────────────

    private void setupToolbar() {
        // The previous toolbar is removed first so repeated language changes do not leave stale
        // toolbars in the content pane.
        if (toolbar != null) getContentPane().remove(toolbar);
        toolbar = new JToolBar();
        toolbar.setBackground(cfg.bgToolbar());
        toolbar.setFloatable(false);
        toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, cfg.fgBorderDark()));

        toolbar.add(createToolButton(i18n.t("toolbar_new"), e -> newDocument()));
        toolbar.add(createToolButton(i18n.t("toolbar_open"), e -> openFile()));
        toolbar.add(createToolButton(i18n.t("toolbar_save"), e -> saveFile(false)));
        toolbar.addSeparator();
        toolbar.add(createToolButton(i18n.t("toolbar_validate"), e -> validateCurrentDoc()));
        toolbar.add(createToolButton(i18n.t("toolbar_transform"), e -> runTransform(xsltPanel.getXsltContent())));
        toolbar.addSeparator();
        toolbar.add(createToolButton(i18n.t("toolbar_format"), e -> formatCurrentDoc()));
        toolbar.addSeparator();
        JLabel findLabel = new JLabel("  " + i18n.t("label_find") + ": ");
        findLabel.setForeground(cfg.fgDim());
        toolbar.add(findLabel);
        JTextField findField = new JTextField(15);
        // The maximum height of 26 keeps the toolbar from stretching the field vertically; the
        // width comes from config.
        findField.setMaximumSize(new Dimension(cfg.findFieldWidth(), 26));
        findField.setBackground(cfg.bgField());
        findField.setForeground(cfg.fgNormal());
        findField.setCaretColor(cfg.fgNormal());
        findField.setBorder(BorderFactory.createLineBorder(cfg.fgBorder()));
        // This runs when Enter is pressed. The search starts at the caret and wraps to the start.
        // For example, in "ab ab" with caret 0, "ab" selects 0–2. select leaves the caret at 2, so
        // the next Enter finds 3–5, and after that the search from 5 fails and wraps back to 0.
        // Empty search text is ignored.
        findField.addActionListener(e -> activeEditor().ifPresent(ed -> {
            String text = findField.getText();
            if (!text.isEmpty()) {
                String content = ed.getText();
                int idx = content.indexOf(text, ed.getEditor().getCaretPosition());
                if (idx < 0) idx = content.indexOf(text);
                if (idx >= 0) {
                    ed.getEditor().select(idx, idx + text.length());
                    ed.getEditor().requestFocusInWindow();
                }
            }
        }));
        toolbar.add(findField);

        getContentPane().add(toolbar, BorderLayout.NORTH);
        revalidate();
    }

    /**
     * Menus and toolbar are rebuilt with the new strings, the panels relabel themselves, and then
     * fonts are applied over the whole component tree so the new components are covered too.
     */
    private void refreshLocalizedText() {
        setTitle(i18n.t("app_title"));
        setupMenuBar();
        setupToolbar();
        treePanel.updateTexts();
        attributesPanel.updateTexts();
        messagesPanel.updateTexts();
        xsltPanel.updateTexts();
        applyLocalizedFonts();
        if (getJMenuBar() != null) {
            getJMenuBar().revalidate();
            getJMenuBar().repaint();
        }
        getContentPane().revalidate();
        repaint();
    }

    /**
     * These calls cover the menu bar and the content pane, including the toolbar. Dialogs opened
     * later, like find/replace, apply FontStyles themselves.
     */
    private void applyLocalizedFonts() {
        FontStyles.applyRecursively(getJMenuBar());
        FontStyles.applyRecursively(getContentPane());
    }

    // ─── Actions fichier ─────────────────────────────────────────────────────

    public void newDocument() {
        // A new document has no file, so its first save always opens the save dialog.
        XmlDocument doc = new XmlDocument();
        doc.setContent(getDefaultXmlContent());
        addEditorTab(createEditorPanel(doc));
    }

    private String getDefaultXmlContent() {
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <root>
                    <element attribute="value">Text content</element>
                    <child>
                        <item id="1">First item</item>
                        <item id="2">Second item</item>
                    </child>
                </root>""";
    }

    /**
     * The listener captures this panel, p, so the title of the tab that changed is updated even if
     * that tab is not selected. The tree and attributes show the content that changed.
     */
    private XmlEditorPanel createEditorPanel(XmlDocument doc) {
        XmlEditorPanel p = new XmlEditorPanel(doc);
        p.setDocumentChangeListener(content -> {
            treePanel.updateTree(content);
            attributesPanel.showDocumentAttributes(content);
            updateTabTitle(p);
        });
        return p;
    }

    /**
     * The index is read before addTab, so it is the new tab's position. The custom header replaces
     * the plain title. updateTabTitle expects the title label to be the header's first child.
     */
    private void addEditorTab(XmlEditorPanel editorPanel) {
        String title = editorPanel.getDocument().getTabTitle();
        int index = editorTabs.getTabCount();
        editorTabs.addTab(title, editorPanel);
        editorTabs.setSelectedIndex(index);

        JPanel tabHeader = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        tabHeader.setOpaque(false);
        JLabel titleLabel = new JLabel(title + "  ");
        titleLabel.setForeground(cfg.fgNormal());
        JButton closeBtn = new JButton("\u00d7");
        closeBtn.setFont(closeBtn.getFont().deriveFont(13f));
        ButtonStyles.icon(closeBtn);
        // The index is looked up at click time because closing earlier tabs shifts positions. A
        // header that is no longer found gives -1 and is ignored.
        closeBtn.addActionListener(e -> {
            int i = editorTabs.indexOfTabComponent(tabHeader);
            if (i >= 0) closeTab(i);
        });
        tabHeader.add(titleLabel);
        tabHeader.add(closeBtn);
        editorTabs.setTabComponentAt(index, tabHeader);
        // The side panels are refreshed explicitly so they show the new tab's content without
        // waiting for an edit.
        treePanel.updateTree(editorPanel.getText());
        attributesPanel.showDocumentAttributes(editorPanel.getText());
    }

    public void openFile() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(i18n.t("dialog_open_xml_title"));
        fc.setFileFilter(new FileNameExtensionFilter(
                i18n.t("dialog_open_xml_filter"), "xml", "xsd", "xslt", "xsl"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            loadFile(fc.getSelectedFile());
        }
    }

    /**
     * The whole file is decoded as UTF-8, whatever encoding the XML declares. The caret is set to
     * 0 so the view opens at the top. A read failure shows an error, and no tab is added.
     */
    public void loadFile(File file) {
        try {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            XmlDocument doc = new XmlDocument(file, content);
            XmlEditorPanel ep = createEditorPanel(doc);
            ep.getEditor().setCaretPosition(0);
            addEditorTab(ep);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, i18n.t("dialog_error_reading_file", e.getMessage()),
                    i18n.t("dialog_error_title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returning from the lambda when the chooser is not approved skips the write, leaving the
     * document modified. closeTab and exitApplication rely on that flag.
     */
    public void saveFile(boolean saveAs) {
        activeEditor().ifPresent(ep -> {
            XmlDocument doc = ep.getDocument();
            File file = doc.getFile();
            if (saveAs || file == null) {
                JFileChooser fc = new JFileChooser();
                fc.setDialogTitle(i18n.t("dialog_save_xml_title"));
                if (file != null) fc.setSelectedFile(file);
                fc.setFileFilter(new FileNameExtensionFilter(i18n.t("dialog_xml_files"), "xml"));
                if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
                file = fc.getSelectedFile();
                // A chosen name without a dot gets ".xml", so "report" becomes "report.xml", while
                // "report.v2" is kept as typed.
                if (!file.getName().contains(".")) file = new File(file.getPath() + ".xml");
                doc.setFile(file);
            }
            try {
                Files.write(file.toPath(), ep.getText().getBytes(StandardCharsets.UTF_8));
                // Clearing the flag here, only after a successful write, is what tells the callers
                // that the save happened.
                doc.setModified(false);
                updateTabTitle(ep);
                messagesPanel.appendMessage(i18n.t("message_saved", file.getAbsolutePath()), cfg.fgSuccess());
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, i18n.t("dialog_error_saving", e.getMessage()),
                        i18n.t("dialog_error_title"), JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    // ─── Validation ──────────────────────────────────────────────────────────

    public void validateCurrentDoc() {
        // Old messages are cleared so only this well-formedness run is shown.
        activeEditor().ifPresent(ep -> {
            messagesPanel.clearMessages();
            XmlValidator.ValidationResult r = validator.validateWellFormedness(ep.getText());
            messagesPanel.showValidationResults(r.getMessages());
        });
    }

    /**
     * The schema is picked before the editor is checked, so with no tab open the chosen file is
     * not used.
     */
    private void validateWithSchema() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(i18n.t("dialog_select_xsd_title"));
        fc.setFileFilter(new FileNameExtensionFilter(i18n.t("dialog_xsd_files"), "xsd"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File schema = fc.getSelectedFile();
        activeEditor().ifPresent(ep -> {
            messagesPanel.showValidationResults(
                    validator.validateAgainstSchema(ep.getText(), schema).getMessages());
        });
    }

    // ─── Transformation ──────────────────────────────────────────────────────

    private void runTransform(String xsltContent) {
        // The output text on success or the error text on failure is shown, with the success flag
        // telling the panel which of the two it is.
        activeEditor().ifPresent(ep -> {
            XsltTransformer.TransformResult r = transformer.transform(ep.getText(), xsltContent);
            messagesPanel.showTransformResult(r.isSuccess() ? r.getOutput() : r.getError(), r.isSuccess());
        });
    }

    // ─── XPath ───────────────────────────────────────────────────────────────

    private void evaluateXPath(String expression) {
        activeEditor().ifPresent(ep -> {
            XPathEvaluator.XPathResult r = xpathEval.evaluate(ep.getText(), expression);
            // The XPath result follows the same pattern: the text result or the error, plus the
            // flag.
            messagesPanel.showXPathResult(r.isSuccess() ? r.getTextResult() : r.getError(), r.isSuccess());
        });
    }

    // ─── Formatage ───────────────────────────────────────────────────────────

    private void formatCurrentDoc() {
        activeEditor().ifPresent(XmlEditorPanel::formatXml);
    }

    // ─── Configuration ───────────────────────────────────────────────────────

    private void openConfigFile() {
        // A null path means the config location is unknown. If the desktop editor cannot be opened
        // for any reason, the path is shown in a dialog instead.
        Path p = cfg.getConfigPath();
        if (p == null) {
            JOptionPane.showMessageDialog(this, i18n.t("message_config_path_unknown"));
            return;
        }
        try { Desktop.getDesktop().edit(p.toFile()); }
        catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                    i18n.t("message_config_file", p.toAbsolutePath()),
                    i18n.t("dialog_config_title"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    // ─── Gestion des onglets ─────────────────────────────────────────────────

    private void closeCurrentTab() {
        int idx = editorTabs.getSelectedIndex();
        // getSelectedIndex returns -1 when no tab exists, so there is nothing to close.
        if (idx >= 0) closeTab(idx);
    }

    private void closeTab(int index) {
        Component comp = editorTabs.getComponentAt(index);
        if (comp instanceof XmlEditorPanel ep) {
            if (ep.getDocument().isModified()) {
                int choice = JOptionPane.showConfirmDialog(this,
                        i18n.t("dialog_save_changes", ep.getDocument().getTitle()),
                        i18n.t("dialog_unsaved_changes_title"), JOptionPane.YES_NO_CANCEL_OPTION);
                // Cancel, or closing the prompt, keeps the tab open; for No the tab is removed
                // without saving.
                if (choice == JOptionPane.CANCEL_OPTION || choice == JOptionPane.CLOSED_OPTION) return;
                if (choice == JOptionPane.YES_OPTION) {
                    // saveFile works on the selected tab; a cancelled or failed save leaves the
                    // document modified, and the tab stays open.
                    editorTabs.setSelectedIndex(index);
                    saveFile(false);
                    if (ep.getDocument().isModified()) return;
                }
            }
        }
        // Removing a tab changes the selection, and the change listener refreshes the side panels
        // for the new tab. When none are left, activeEditor is empty and the listener does
        // nothing, so the panels are cleared explicitly.
        editorTabs.removeTabAt(index);
        if (editorTabs.getTabCount() == 0) {
            treePanel.updateTree(null);
            attributesPanel.clear();
        }
    }

    /**
     * This does nothing when the selected component is not an editor panel or when no tab is
     * selected.
     */
    private void onActiveTabChanged() {
        activeEditor().ifPresent(ep -> {
            treePanel.updateTree(ep.getText());
            attributesPanel.showDocumentAttributes(ep.getText());
        });
    }

    /**
     * The tab is found by its component, and the title label is found as the first child of the
     * header panel built in addEditorTab. The two trailing spaces match the gap before the close
     * button there.
     */
    private void updateTabTitle(XmlEditorPanel ep) {
        int idx = editorTabs.indexOfComponent(ep);
        if (idx >= 0) {
            Component tc = editorTabs.getTabComponentAt(idx);
            if (tc instanceof JPanel tp) {
                Component first = tp.getComponent(0);
                if (first instanceof JLabel tl)
                    tl.setText(ep.getDocument().getTabTitle() + "  ");
            }
        }
    }

    // ─── Undo/Redo ───────────────────────────────────────────────────────────

    private void undo() { activeEditor().ifPresent(ed -> ed.getEditor().undoLastAction()); }
    private void redo() { activeEditor().ifPresent(ed -> ed.getEditor().redoLastAction()); }

    /**
     * The dialog is not modal and is tied to the panel that was active when it opened, so it keeps
     * acting on that tab after the user switches. Each call opens a new dialog.
     */
    private void showFindReplace() {
        activeEditor().ifPresent(ep -> {
            JDialog dialog = new JDialog(this, i18n.t("dialog_find_replace_title"), false);
            dialog.setSize(420, 180);
            dialog.setLocationRelativeTo(this);
            dialog.getContentPane().setBackground(cfg.bgPanel());
            dialog.setLayout(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(6, 8, 6, 8);
            gbc.fill = GridBagConstraints.HORIZONTAL;

            JLabel findLbl = new JLabel(i18n.t("label_find") + ":");
            findLbl.setForeground(cfg.fgNormal());
            JLabel replLbl = new JLabel(i18n.t("label_replace") + ":");
            replLbl.setForeground(cfg.fgNormal());

            JTextField findField  = new JTextField(20);
            styleField(findField);
            JTextField replField = new JTextField(20);
            styleField(replField);

            JButton findBtn    = createActionButton(i18n.t("button_find_next"));
            JButton replBtn    = createActionButton(i18n.t("button_replace"));
            JButton replAllBtn = createActionButton(i18n.t("button_replace_all"));

            findBtn.addActionListener(e -> {
                // Find next follows the toolbar search: it starts at the caret and wraps to the
                // start. An empty search string matches at the caret and selects nothing.
                String t = ep.getText(), f = findField.getText();
                int pos = ep.getEditor().getCaretPosition();
                int idx = t.indexOf(f, pos);
                if (idx < 0) idx = t.indexOf(f);
                if (idx >= 0) {
                    ep.getEditor().select(idx, idx + f.length());
                    ep.getEditor().requestFocusInWindow();
                }
            });
            // Both replace buttons delegate to the editor panel; the boolean picks a single
            // replacement or all of them.
            replBtn.addActionListener(e -> ep.findAndReplace(findField.getText(), replField.getText(), false));
            replAllBtn.addActionListener(e -> ep.findAndReplace(findField.getText(), replField.getText(), true));

            // The labels stay in column 0 at their natural width, and the fields in column 1 take
            // all the extra width. The button row spans both columns.
            gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 0.0; dialog.add(findLbl, gbc);
            gbc.gridx = 1; gbc.weightx = 1.0; dialog.add(findField, gbc);
            gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0.0; dialog.add(replLbl, gbc);
            gbc.gridx = 1; gbc.weightx = 1.0; dialog.add(replField, gbc);
            JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
            btnPanel.setBackground(cfg.bgPanel());
            btnPanel.add(findBtn); btnPanel.add(replBtn); btnPanel.add(replAllBtn);
            gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 2; dialog.add(btnPanel, gbc);
            // Fonts are applied before the dialog is shown so the first paint already uses them.
            FontStyles.applyRecursively(dialog);
            dialog.setVisible(true);
        });
    }

    // ─── Utilitaires ─────────────────────────────────────────────────────────

    private Optional<XmlEditorPanel> activeEditor() {
        // Every action finds its target through this method; a missing tab or a non-editor
        // component gives an empty Optional.
        Component c = editorTabs.getSelectedComponent();
        return (c instanceof XmlEditorPanel ep) ? Optional.of(ep) : Optional.empty();
    }

    private JMenu createMenu(String text) {
        JMenu menu = new JMenu(text);
        menu.setForeground(cfg.fgNormal());
        menu.setBackground(cfg.bgToolbar());
        menu.getPopupMenu().setBackground(cfg.bgToolbar());
        menu.getPopupMenu().setBorder(BorderFactory.createLineBorder(cfg.fgBorderDark()));
        return menu;
    }

    /**
     * A key of 0 means the item gets no accelerator; mod is used only together with a key.
     */
    private JMenuItem createMenuItem(String text, int key, int mod, ActionListener action) {
        JMenuItem item = new JMenuItem(text);
        item.setForeground(cfg.fgNormal());
        item.setBackground(cfg.bgToolbar());
        if (key != 0) item.setAccelerator(KeyStroke.getKeyStroke(key, mod));
        item.addActionListener(action);
        return item;
    }

    private JButton createToolButton(String text, ActionListener action) {
        JButton btn = new JButton(text);
        btn.setFont(cfg.toolbarFont());
        ButtonStyles.toolbar(btn);
        btn.addActionListener(action);
        return btn;
    }

    private JButton createActionButton(String text) {
        JButton btn = new JButton(text);
        ButtonStyles.primary(btn);
        return btn;
    }

    private void styleField(JTextField f) {
        f.setBackground(cfg.bgField());
        f.setForeground(cfg.fgNormal());
        f.setCaretColor(cfg.fgNormal());
        f.setBorder(BorderFactory.createLineBorder(cfg.fgBorder()));
    }

    private void styleCheckItem(JCheckBoxMenuItem item) {
        item.setForeground(cfg.fgNormal());
        item.setBackground(cfg.bgToolbar());
    }

    /**
     * The software and language parameters are appended with "&" if the base already has a query,
     * otherwise with "?". For example, a base without "?" and language code "fr" becomes base +
     * "?SOFTWARE=" + the prefix + "&LANGUAGE=fr".
     */
    private void openSupportLink(String baseUrl) {
        String separator = baseUrl.contains("?") ? "&" : "?";
        String url = baseUrl + separator
                + "SOFTWARE=" + SUPPORT_SOFTWARE_PREFIX
                + "&LANGUAGE=" + i18n.getCurrentLanguageCode();
        try {
            // Where browsing is not supported, the address is shown in a dialog. A malformed URI
            // or a failure to browse shows an error dialog with the address.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                JOptionPane.showMessageDialog(this, url, i18n.t("dialog_link_title"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, i18n.t("dialog_error_open_link", url),
                    i18n.t("dialog_error_title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void showAbout() {
        new AboutDialog(this).setVisible(true);
    }

    private void exitApplication() {
        // Each modified editor tab is prompted in order; Cancel or closing the prompt on any of
        // them, or a save that did not happen, aborts the whole exit, including tabs not yet
        // asked about.
        for (int i = 0; i < editorTabs.getTabCount(); i++) {
            Component c = editorTabs.getComponentAt(i);
            if (c instanceof XmlEditorPanel ep) {
                if (ep.getDocument().isModified()) {
                    int choice = JOptionPane.showConfirmDialog(this,
                            i18n.t("dialog_save_changes", ep.getDocument().getTitle()),
                            i18n.t("dialog_unsaved_changes_title"), JOptionPane.YES_NO_CANCEL_OPTION);
                    if (choice == JOptionPane.CANCEL_OPTION || choice == JOptionPane.CLOSED_OPTION) return;
                    if (choice == JOptionPane.YES_OPTION) {
                        // saveFile acts on the selected tab, so the tab being asked about is
                        // selected first.
                        editorTabs.setSelectedIndex(i);
                        saveFile(false);
                        if (ep.getDocument().isModified()) return;
                    }
                }
            }
        }
        // Reached only when no prompt was cancelled and every save asked for was made.
        System.exit(0);
    }
}
