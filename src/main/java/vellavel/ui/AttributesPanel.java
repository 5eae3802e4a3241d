/*
 * Shows a read-only three-column table of the attributes in a document: attribute name, value and
 * the tag of the element carrying it. The rows live in a DefaultTableModel that
 * showDocumentAttributes refills from scratch on each call, while updateTexts relabels the header
 * and columns in the current language without touching the rows. The panel asks for the configured
 * tree-panel width and leaves its height to the layout.
 */
package vellavel.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import vellavel.config.AppConfig;
import vellavel.i18n.I18n;
import vellavel.util.XPathEvaluator;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Table of every attribute of the document: its name, its value and the element that carries it.
 */
public class AttributesPanel extends JPanel {

    private final AppConfig cfg = AppConfig.get();
    private final I18n i18n = I18n.getInstance();

    private final JLabel header;
    private final DefaultTableModel model;

    public AttributesPanel() {
        setLayout(new BorderLayout());
        setBackground(cfg.bgPanel());
        setPreferredSize(new Dimension(cfg.treePanelWidth(), 0));

        header = new JLabel(" " + i18n.t("panel_attributes"), SwingConstants.LEFT);
        header.setForeground(cfg.fgDim());
        header.setBackground(cfg.bgHeader());
        header.setOpaque(true);
        header.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        header.setFont(header.getFont().deriveFont(11f));
        add(header, BorderLayout.NORTH);

        // Zero rows and three columns to start; overriding isCellEditable keeps every cell
        // read-only, so a double click opens no cell editor.
        model = new DefaultTableModel(0, 3) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        JTable table = new JTable(model);
        table.setBackground(cfg.bgPanel());
        table.setForeground(cfg.fgNormal());
        table.setGridColor(cfg.bgGrid());
        table.setSelectionBackground(cfg.bgSelection());
        table.setSelectionForeground(cfg.fgNormal());
        // Called here, once the model exists, to give the three columns their titles; the header
        // text it sets is the same as the one above.
        updateTexts();

        JScrollPane sp = new JScrollPane(table);
        sp.setBackground(cfg.bgPanel());
        sp.getViewport().setBackground(cfg.bgPanel());
        sp.setBorder(BorderFactory.createLineBorder(cfg.bgToolbar()));
        add(sp, BorderLayout.CENTER);
    }

    /** Column titles are set again through the model, which keeps the rows. */
    public void updateTexts() {
        header.setText(" " + i18n.t("panel_attributes"));
        model.setColumnIdentifiers(new Object[] {
            i18n.t("table_name"), i18n.t("table_value"), i18n.t("table_type") });
    }

    /** Lists the attributes in document order; empty or unparsable text leaves the table empty. */
    public void showDocumentAttributes(String xml) {
        // Clearing first is what makes a failed parse show no rows rather than the previous
        // document's rows.
        clear();
        if (xml == null || xml.trim().isEmpty()) return;
        try {
            // The "*" wildcard returns every element, root included, so <doc><p lang="fr"
            // n="3"/></doc> gives two rows, both with p in the third column.
            NodeList elements = XPathEvaluator.parse(xml).getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element el = (Element) elements.item(i);
                NamedNodeMap attrs = el.getAttributes();
                for (int j = 0; j < attrs.getLength(); j++) {
                    Node attr = attrs.item(j);
                    model.addRow(new Object[] { attr.getNodeName(), attr.getNodeValue(), el.getTagName() });
                }
            }
        } catch (Exception e) {
            // Only the parse can fail, before any row is added, so the table stays empty.
        }
    }

    public void clear() {
        model.setRowCount(0);
    }
}
