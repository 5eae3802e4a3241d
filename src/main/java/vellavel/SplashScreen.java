package vellavel;

import java.awt.Dimension;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class SplashScreen extends JWindow
{
	private static final int DURATION_MS = 3000; // 3 secondes

	private SplashScreen ()
	{
		URL imgUrl = getClass().getResource( "/Images/splashimage.gif" );

		// Si l'image est introuvable (copier manuellement la GIF), ne pas afficher le splash
		// et laisser Main.java continuer normalement
		if ( imgUrl == null ) return;

		ImageIcon icon = new ImageIcon( imgUrl );
		JLabel imgLabel = new JLabel( icon );
		imgLabel.setPreferredSize( new Dimension(
			icon.getIconWidth(), icon.getIconHeight() ) );

		setContentPane( imgLabel );
		pack();
		setLocationRelativeTo( null );
		setAlwaysOnTop( true );
	}

	/** Shows the splash and blocks until it closes. Never throws. */
	public static void showAndWait ()
	{
		final SplashScreen[] ref = new SplashScreen[1];
		try
		{
			SwingUtilities.invokeAndWait( new Runnable()
			{
				public void run ()
				{
					ref[0] = new SplashScreen();
					// Width stays 0 when the image is missing, because the constructor returns
					// before pack(), so the window is never shown.
					if ( ref[0].getWidth() > 0 )
						ref[0].setVisible( true );
				}
			} );
		}
		catch ( Exception ex )
		{
			// An interrupted or failed build skips both the wait and the close.
			return; // splash optionnel, on ne bloque pas l'app
		}

		try { Thread.sleep( DURATION_MS ); }
		catch ( InterruptedException e ) { /* ignore */ }

		SwingUtilities.invokeLater( new Runnable()
		{
			public void run ()
			{
				ref[0].setVisible( false );
				ref[0].dispose();
			}
		} );

		// Gives the queued hide and dispose 80 ms to run before main goes on.
		try { Thread.sleep( 80 ); }
		catch ( InterruptedException e ) { /* ignore */ }
	}
}
