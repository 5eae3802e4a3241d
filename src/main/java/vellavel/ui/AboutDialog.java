/*
 * Builds a modal About dialog over the owner frame: a label holding the translated HTML text above
 * a right-aligned close button, both on the configured panel colours. Fonts are swapped for ones
 * that can show the text before pack sizes the window, and the dialog is centred on the owner.
 */
package vellavel.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import vellavel.config.AppConfig;
import vellavel.i18n.I18n;

/**
 * Modal About box: the translated HTML text and a close button.
 */
public class AboutDialog extends JDialog {

    public AboutDialog(JFrame owner) {
        super(owner, I18n.getInstance().t("about_title"), true);
        AppConfig cfg = AppConfig.get();
        I18n i18n = I18n.getInstance();
        getContentPane().setBackground(cfg.bgPanel());
        setLayout(new BorderLayout());

        JLabel text = new JLabel(i18n.t("about_html"));
        text.setForeground(cfg.fgNormal());
        text.setBorder(BorderFactory.createEmptyBorder(16, 20, 8, 20));
        add(text, BorderLayout.CENTER);

        JButton close = new JButton(i18n.t("about_close"));
        ButtonStyles.primary(close);
        close.addActionListener(e -> dispose());
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        btnPanel.setBackground(cfg.bgPanel());
        btnPanel.add(close);
        add(btnPanel, BorderLayout.SOUTH);

        // Run after every component is added and before pack, so the size is measured with the
        // substituted fonts.
        FontStyles.applyRecursively(this);
        pack();
        setLocationRelativeTo(owner);
    }
}
