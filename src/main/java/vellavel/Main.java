/*
 * Starts the application. On about one launch in twenty it opens the default browser, then shows a
 * splash screen that blocks the main thread for about three seconds. It then switches to the
 * system look and feel and overrides Swing UI defaults with colours and fonts taken mostly from
 * AppConfig. Finally it builds and shows the main window on the event dispatch thread. The
 * UIManager entries are written before any component is created, so every component built
 * afterwards picks them up.
 */
package vellavel;

import java.awt.Color;
import java.awt.Font;
import java.util.Random;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import vellavel.config.AppConfig;
import vellavel.ui.MainFrame;

/**
 * Application launcher
 * 
 */
public class Main
{

	public static void main (String[] args)
	{
                // About one launch in twenty (nextInt(20) returns 0 to 19) opens the default
                // browser at a fixed address, and only where there is a desktop and it supports
                // the BROWSE action.
                if (new Random().nextInt(20)==0 && java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported( java.awt.Desktop.Action.BROWSE ) )
                {
                    try
                    {
                      java.awt.Desktop.getDesktop().browse( new java.net.URI( "https://redirect.vendor.example/redirections.aspx?SOFTWARE=JX0" ) );
                    }
                    catch (Exception e1)
                    {
                      // A failure to open the browser is only printed, and startup goes on to the
                      // splash screen.
                      e1.printStackTrace();
                    }  
                }
		// Show splash screen - blocks for about 3s
		SplashScreen.showAndWait();

		try
		{
                        // If the system look and feel cannot be loaded, the exception is swallowed
                        // and the look and feel already in place is kept; the colour overrides
                        // below are applied either way.
                        UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		}
		catch ( Exception e )
            {
            }

		// ============================================================
		//  Couleurs et police des boutons fournies par AppConfig
		// ============================================================
		AppConfig cfg = AppConfig.get();

		// These colours are fixed in AppConfig's code and are not read from vellavel.ini, so
		// editing the ini file does not change them.
		Color bgPanel       = cfg.bgPanel();
		Color bgToolbar     = cfg.bgToolbar();
		Color fgNormal      = cfg.fgNormal();
		Color bgField       = cfg.bgField();
		Color bgGrid        = cfg.bgGrid();
		Color bgSel         = cfg.bgSelection();
		// Boutons : couleur de fond FIXE Java, ignore le thème système
		Color buttonBg      = Color.WHITE;         // fond boutons = blanc pur, jamais noir
		Color buttonFg      = cfg.fgNormal();       // texte boutons = texte normal de la toolbar
		// Only the font family follows the ini: deriveFont forces bold at 12 points whatever style
		// and size [toolbar] font gives. For example, "Serif,italic,16" becomes Serif bold 12, and
		// a missing or invalid value gives Dialog bold 12.
		Font  buttonFont    = cfg.toolbarFont().deriveFont(Font.BOLD, 12f);

		// Applique les couleurs au L&F Java pour que tous
		// les composants Swing respectent la configuration
		UIManager.put( "Panel.background",              bgPanel );
		UIManager.put( "ToolBar.background",            bgToolbar );
		UIManager.put( "MenuBar.background",            bgToolbar );
		UIManager.put( "Menu.background",               bgToolbar );
		UIManager.put( "Menu.foreground",               fgNormal );
		UIManager.put( "MenuItem.background",           bgToolbar );
		UIManager.put( "MenuItem.foreground",           fgNormal );
		UIManager.put( "Label.foreground",              fgNormal );

		UIManager.put( "Button.background",             buttonBg );
		UIManager.put( "Button.foreground",             buttonFg );
		UIManager.put( "Button.font",                   buttonFont );
		UIManager.put( "Button.select",                 bgSel );
		UIManager.put( "Button.focus",                  bgSel );
		// The 1-pixel line plus the 7/16 empty border gives every button an inset of 8 pixels at
		// top and bottom and 17 pixels at left and right.
		UIManager.put( "Button.border",                 javax.swing.BorderFactory.createCompoundBorder(
		                                                    javax.swing.BorderFactory.createLineBorder(
		                                                    new Color(122,151,198), 1),
		                                                    javax.swing.BorderFactory.createEmptyBorder(7,16,7,16)) );


		UIManager.put( "OptionPane.background",         bgPanel );
		UIManager.put( "OptionPane.messageForeground",  fgNormal );
		UIManager.put( "TabbedPane.background",         bgPanel );
		UIManager.put( "TabbedPane.foreground",         fgNormal );

		UIManager.put( "SplitPane.background",          bgPanel );
		UIManager.put( "Tree.background",               bgPanel );
		UIManager.put( "Tree.foreground",               fgNormal );
		UIManager.put( "Tree.selectionBackground",      bgSel );

		UIManager.put( "Table.background",              bgPanel );
		UIManager.put( "Table.foreground",              fgNormal );
		UIManager.put( "Table.gridColor",               bgGrid );
		UIManager.put( "TableHeader.background",        bgToolbar );
		UIManager.put( "TableHeader.foreground",        fgNormal );

		UIManager.put( "ScrollPane.background",         bgPanel );
		UIManager.put( "Viewport.background",           bgPanel );

		// Editable single-line fields and combo boxes use the field colour, while text areas below
		// share the panel background.
		UIManager.put( "TextField.background",          bgField );
		UIManager.put( "TextField.foreground",          fgNormal );
		UIManager.put( "TextArea.background",           bgPanel );
		UIManager.put( "TextArea.foreground",           fgNormal );

		UIManager.put( "ComboBox.background",           bgField );
		UIManager.put( "ComboBox.foreground",           fgNormal );

		// main returns once the frame creation is queued; the frame is built on the event dispatch
		// thread, after all the UIManager entries above are set.
		SwingUtilities.invokeLater( () ->
		{
			MainFrame frame = new MainFrame();
			frame.setVisible( true );
		} );
	}

}
