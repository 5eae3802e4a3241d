package vellavel.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;

/**
 * Picks fonts that can show a text, for languages that the default font lacks.
 */
public class FontStyles {

    private static String[] families;

    private FontStyles() {}

    /**
     * Gives base when it can display the whole text, else an installed font that can, in base's
     * style and size, else base.
     */
    public static Font fontForText(Font base, String text) {
        if (base == null || text == null || base.canDisplayUpTo(text) == -1) return base;
        if (families == null)
            families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (String family : families) {
            Font f = new Font(family, base.getStyle(), base.getSize());
            if (f.canDisplayUpTo(text) == -1) return f;
        }
        return base;
    }

    /** Gives each label and button of the tree, menu items included, a font for its text. */
    public static void applyRecursively(Component c) {
        if (c instanceof JLabel l) l.setFont(fontForText(l.getFont(), l.getText()));
        if (c instanceof AbstractButton b) b.setFont(fontForText(b.getFont(), b.getText()));
        if (c instanceof JMenu m)
            for (Component item : m.getMenuComponents()) applyRecursively(item);
        if (c instanceof Container ct)
            for (Component child : ct.getComponents()) applyRecursively(child);
    }
}
