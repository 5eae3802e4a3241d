/*
 * Shows the structure of XML text as a tree: each call to updateTree parses the text into a DOM
 * and rebuilds the children of one root node that lasts for the life of the panel. The root's
 * label shows the state (empty, parsed or parse error), and that state is kept in a flag so a
 * language refresh can pick the right label again. Elements appear under their parents with their
 * attributes first and then their contents, and a custom renderer colours each row by the prefix
 * of its label.
 */
package vellavel.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.parsers.DocumentBuilderFactory;

import vellavel.config.AppConfig;
import vellavel.i18n.I18n;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Hierarchical tree view of the XML structure - themed.
 */
public class XmlTreePanel extends JPanel {

    private final AppConfig cfg = AppConfig.get();
    private final I18n i18n = I18n.getInstance();

    private JTree tree;
    private DefaultTreeModel treeModel;
    private DefaultMutableTreeNode rootNode;
    private JLabel header;
    // Set when the last content failed to parse, so a language change keeps the error label.
    private boolean parseError;

    public XmlTreePanel() {
        setLayout(new BorderLayout());
        setBackground(cfg.bgPanel());
        // The width comes from the settings; a height of 0 leaves the height to the enclosing
        // layout.
        setPreferredSize(new Dimension(cfg.treePanelWidth(), 0));

        header = new JLabel(" " + i18n.t("panel_structure"), SwingConstants.LEFT);
        header.setForeground(cfg.fgDim());
        header.setBackground(cfg.bgHeader());
        header.setOpaque(true);
        header.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        header.setFont(header.getFont().deriveFont(11f));
        add(header, BorderLayout.NORTH);

        rootNode = new DefaultMutableTreeNode(i18n.t("tree_empty"));
        treeModel = new DefaultTreeModel(rootNode);
        tree = new JTree(treeModel);
        tree.setBackground(cfg.bgPanel());
        tree.setForeground(cfg.fgNormal());
        tree.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        tree.setRootVisible(true);
        tree.setShowsRootHandles(true);

        // Custom renderer with theme colours
        final Color bgSel = cfg.bgSelection();
        final Color bgPanel = cfg.bgPanel();
        final Color fgEl = cfg.fgElement();
        final Color fgAttr = cfg.fgAttribute();
        final Color fgTxt = cfg.fgTextNode();
        final Color fgNorm = cfg.fgNormal();

        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree t, Object value,
                    boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                // The superclass call sets the row's text and icon; the colour calls after it
                // override what it chose.
                super.getTreeCellRendererComponent(t, value, selected, expanded, leaf, row, hasFocus);
                setBackground(selected ? bgSel : bgPanel);
                setBackgroundSelectionColor(bgSel);
                setBackgroundNonSelectionColor(bgPanel);
                setBorderSelectionColor(bgSel);
                String text = value.toString();
                // Attribute rows begin with "@" and text rows with "#text", and no XML element
                // name can start with either; "(" is not a valid name start either, so only
                // non-element labels, such as the root's, can take the normal colour.
                if (text.startsWith("@"))       setForeground(fgAttr);
                else if (text.startsWith("#text")) setForeground(fgTxt);
                else if (!text.startsWith("(")) setForeground(fgEl);
                else                            setForeground(fgNorm);
                // Without opacity, the label would not paint the background set above.
                setOpaque(true);
                return this;
            }
        });

        JScrollPane sp = new JScrollPane(tree);
        sp.setBackground(cfg.bgPanel());
        sp.getViewport().setBackground(cfg.bgPanel());
        sp.setBorder(BorderFactory.createLineBorder(cfg.bgToolbar()));
        add(sp, BorderLayout.CENTER);
    }

    /**
     * The root label is chosen from whether the last content failed to parse, then from whether
     * the root has children.
     */
    public void updateTexts() {
        header.setText(" " + i18n.t("panel_structure"));
        if (parseError) rootNode.setUserObject(i18n.t("tree_parse_error"));
        else if (rootNode.getChildCount() == 0) rootNode.setUserObject(i18n.t("tree_empty"));
        else rootNode.setUserObject(i18n.t("tree_document"));
        // setUserObject alone fires no model event, so the reload is what makes the JTree show the
        // new root label.
        treeModel.reload();
    }

    /**
     * Always starts from a root with no children and the error flag cleared, so nothing from the
     * previous content survives. Null or blank text shows the empty label without parsing. Any
     * failure while parsing leaves the root childless with the parse-error label.
     */
    public void updateTree(String xmlContent) {
        rootNode.removeAllChildren();
        parseError = false;
        if (xmlContent == null || xmlContent.trim().isEmpty()) {
            rootNode.setUserObject(i18n.t("tree_empty"));
            treeModel.reload();
            return;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Do not resolve external entities while building the structure view
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = dbf.newDocumentBuilder()
                .parse(new InputSource(new StringReader(xmlContent)));
            // Merges adjacent text nodes so each run of text is checked and shown as a single row
            // instead of being split.
            doc.getDocumentElement().normalize();
            rootNode.setUserObject(i18n.t("tree_document"));
            buildTree(rootNode, doc.getDocumentElement());
            treeModel.reload();
            // getRowCount is read again on each pass and grows as rows open, so the loop reaches
            // newly shown rows and ends with every node expanded.
            for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
        } catch (Exception e) {
            parseError = true;
            rootNode.setUserObject(i18n.t("tree_parse_error"));
            treeModel.reload();
        }
    }

    private void buildTree(DefaultMutableTreeNode parent, Element el) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(el.getTagName());
        parent.add(node);
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            node.add(new DefaultMutableTreeNode("@" + attr.getNodeName() + "=\"" + attr.getNodeValue() + "\""));
        }
        NodeList children = el.getChildNodes();
        boolean hasElem = false;
        for (int i = 0; i < children.getLength(); i++)
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) { hasElem = true; break; }
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                buildTree(node, (Element) child);
            } else if (child.getNodeType() == Node.TEXT_NODE && !hasElem) {
                String t = child.getNodeValue().trim();
                if (!t.isEmpty())
                    node.add(new DefaultMutableTreeNode("#text: \"" +
                        (t.length() > 30 ? t.substring(0, 30) + "..." : t) + "\""));
            }
        }
    }
}
