package vellavel.ui;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.UIManager;

import vellavel.config.AppConfig;

/**
 * Shared looks of the application's buttons, with colours from AppConfig.
 */
public class ButtonStyles {

    private ButtonStyles() {}

    /** Toolbar buttons keep the white button background that Main puts in UIManager. */
    public static void toolbar(JButton btn) {
        btn.setBackground(UIManager.getColor("Button.background"));
        btn.setForeground(AppConfig.get().fgNormal());
        btn.setFocusPainted(false);
    }

    /** Main action of a panel or dialog, darker under the mouse. */
    public static void primary(JButton btn) {
        AppConfig cfg = AppConfig.get();
        Color normal = cfg.bgButton();
        Color hover = cfg.bgButtonHover();
        btn.setBackground(normal);
        btn.setForeground(Color.WHITE);
        btn.setOpaque(true);
        btn.setFocusPainted(false);
        btn.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { btn.setBackground(hover); }
            @Override public void mouseExited(MouseEvent e)  { btn.setBackground(normal); }
        });
    }

    /** Secondary action of a panel: same look as the toolbar buttons. */
    public static void panelSecondary(JButton btn) {
        toolbar(btn);
    }

    /** Flat, borderless button such as a tab's close mark. */
    public static void icon(JButton btn) {
        btn.setForeground(AppConfig.get().fgTabClose());
        btn.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        btn.setBorderPainted(false);
        btn.setContentAreaFilled(false);
        btn.setFocusPainted(false);
    }
}
