/*
 * Builds a Swing panel with an XSLT editor under a header row holding a title label and two
 * buttons, and hands the editor text to an outside handler when Transform is pressed. The
 * constructor reads colours, fonts and tab size from AppConfig and strings from I18n, then builds
 * every widget, so all widget fields are set before any listener can fire. The editor starts with
 * the default stylesheet from XsltTransformer, and the load button replaces that text with a
 * chosen file's contents. Transform does nothing until a handler is registered through
 * setTransformCallback, and updateTexts re-reads the three visible labels after a language change.
 */
package vellavel.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import vellavel.config.AppConfig;
import vellavel.i18n.I18n;
import vellavel.transformer.XsltTransformer;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Panneau XSLT.
 *
 * Contient la barre d'outils (titre + bouton Transform + bouton Charger XSLT)
 * et l'éditeur RSyntaxTextArea XSLT avec numéros de ligne.
 *
 * Communication avec la fenêtre principale via {@link TransformCallback} :
 * quand l'utilisateur clique sur Transform, {@code onTransform(xslt)} est
 * appelé avec le contenu courant de l'éditeur.
 */
public class XsltPanel extends JPanel {

    /**
     * Config and translation sources are fetched once in the constructor and reused for every
     * widget colour, font and text refresh.
     */
    private final AppConfig cfg;
    private final I18n      i18n;

    /**
     * Assigned only in buildUI; updateTexts and getXsltContent dereference these without null
     * checks, relying on the constructor having run buildUI.
     */
    private RSyntaxTextArea  xsltEditor;
    private JLabel           label;
    private JButton          transformBtn;
    private JButton          loadBtn;

    /** Callback appelé quand l'utilisateur veut déclencher la transformation. */
    public interface TransformCallback {
        void onTransform(String xsltContent);
    }

    /**
     * Null until setTransformCallback is called; while null, Transform clicks are silently
     * ignored.
     */
    private TransformCallback callback;

    public XsltPanel() {
        super(new BorderLayout());
        this.cfg  = AppConfig.get();
        this.i18n = I18n.getInstance();

        setBackground(cfg.bgPanel());

        // Must come after cfg and i18n are assigned, because every widget built here reads
        // colours, fonts or strings from them.
        buildUI();
    }

    // =========================================================================
    // Construction
    // =========================================================================

    private void buildUI() {
        // ── Barre en-tête ─────────────────────────────────────────────────
        JPanel header = new JPanel(new GridBagLayout());
        header.setBackground(cfg.bgHeader());
        header.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        // One constraints object is reused for both header cells; GridBagLayout copies it on each
        // add, so changing it for the second cell does not alter the first.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy  = 0;
        gbc.insets = new Insets(0, 0, 0, 6);
        gbc.anchor = GridBagConstraints.WEST;

        // Titre (gauche)
        label = new JLabel(i18n.t("panel_xslt_editor"));
        label.setForeground(cfg.fgDim());
        label.setFont(label.getFont().deriveFont(11f));
        gbc.gridx   = 0;
        // Full horizontal weight and fill let the title absorb all spare width, which pushes the
        // button group to the right edge.
        gbc.weightx = 1.0;
        gbc.fill    = GridBagConstraints.HORIZONTAL;
        header.add(label, gbc);

        // ── Boutons (droite) ──────────────────────────────────────────────
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        btns.setBackground(cfg.bgHeader());

        transformBtn = new JButton(i18n.t("toolbar_transform"));
        ButtonStyles.primary(transformBtn);
        transformBtn.addActionListener(e -> {
            // The text is read at click time, so the handler receives any edits or loaded content
            // present at that moment.
            if (callback != null) callback.onTransform(xsltEditor.getText());
        });
        btns.add(transformBtn);

        loadBtn = new JButton(i18n.t("button_load_xslt"));
        ButtonStyles.panelSecondary(loadBtn);
        loadBtn.addActionListener(e -> loadXsltFile());
        btns.add(loadBtn);

        gbc.gridx   = 1;
        // Zero weight and no fill keep the button group at its preferred size; the right inset is
        // cleared since nothing follows it.
        gbc.weightx = 0;
        gbc.fill    = GridBagConstraints.NONE;
        gbc.insets  = new Insets(0, 0, 0, 0);
        header.add(btns, gbc);

        add(header, BorderLayout.NORTH);

        // ── Éditeur XSLT ──────────────────────────────────────────────────
        xsltEditor = new RSyntaxTextArea();
        xsltEditor.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
        xsltEditor.setCodeFoldingEnabled(true);
        xsltEditor.setAntiAliasingEnabled(true);
        xsltEditor.setAutoIndentEnabled(true);
        xsltEditor.setTabSize(cfg.xsltTabSize());
        // Preloading the default stylesheet means Transform has something to apply before any file
        // is loaded.
        xsltEditor.setText(XsltTransformer.getDefaultXslt());
        xsltEditor.setFont(cfg.xsltFont());
        xsltEditor.setBackground(cfg.bgEditor());
        xsltEditor.setForeground(cfg.fgNormal());
        xsltEditor.setCaretColor(cfg.fgNormal());
        xsltEditor.setCurrentLineHighlightColor(cfg.bgSelection());
        xsltEditor.setSelectionColor(cfg.bgSelection());
        xsltEditor.setSelectedTextColor(cfg.fgNormal());

        RTextScrollPane sp = new RTextScrollPane(xsltEditor);
        sp.setBackground(cfg.bgEditor());
        sp.getViewport().setBackground(cfg.bgEditor());
        sp.setLineNumbersEnabled(true);
        sp.getGutter().setBackground(cfg.bgGutter());
        sp.getGutter().setLineNumberColor(cfg.fgGutter());

        add(sp, BorderLayout.CENTER);
    }

    // =========================================================================
    // Chargement fichier
    // =========================================================================

    private void loadXsltFile() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(i18n.t("dialog_load_xslt_title"));
        // Cancelling or closing the dialog skips the read and leaves the editor unchanged.
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                java.nio.file.Path p = fc.getSelectedFile().toPath();
                // Bytes are decoded as UTF-8, like the documents; the encoding named in the file's
                // XML declaration is not consulted.
                String content = new String(Files.readAllBytes(p), java.nio.charset.StandardCharsets.UTF_8);
                xsltEditor.setText(content);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                    i18n.t("dialog_error_loading_file", ex.getMessage()));
            }
        }
    }

    // =========================================================================
    // Mise à jour textes (changement de langue)
    // =========================================================================

    public void updateTexts() {
        // Uses the same keys as buildUI so a language switch rewrites exactly the texts set at
        // construction.
        label.setText(i18n.t("panel_xslt_editor"));
        transformBtn.setText(i18n.t("toolbar_transform"));
        loadBtn.setText(i18n.t("button_load_xslt"));
    }

    // =========================================================================
    // API publique
    // =========================================================================

    public void setTransformCallback(TransformCallback cb) {
        // A later call replaces the earlier handler; passing null turns Transform back into a
        // no-op.
        this.callback = cb;
    }

    /** Retourne le contenu courant de l'éditeur XSLT. */
    public String getXsltContent() {
        // Returns the same text the Transform button passes, for callers that need it without a
        // click.
        return xsltEditor.getText();
    }
}
