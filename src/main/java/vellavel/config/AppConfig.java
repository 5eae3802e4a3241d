package vellavel.config;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration singleton for vellaVel.
 *
 * Window, layout, editor, xslt and toolbar values are read from
 * the file <b>vellavel.ini</b>. Colors are fixed in code.
 *
 * <h3>Color format (getColor)</h3>
 * Hex RGB notation  :  {@code #RRGGBB}  or decimal  {@code R,G,B}
 *
 * <h3>Font format</h3>
 * {@code FontName,style,size}  where style is one of: plain | bold | italic | bolditalic
 * <pre>
 *   [editor]
 *   font         = Monospaced,plain,13
 * </pre>
 *
 * <h3>Layout section</h3>
 * Panel sizes use plain integers (pixels).
 * <pre>
 *   [layout]
 *   tree_panel_width = 250
 * </pre>
 *
 * If the file is missing, built-in defaults are used and the file is
 * automatically created with those defaults.
 */
public class AppConfig
{
	// ── Singleton ────────────────────────────────────────────────
	private static AppConfig instance;

	/**
	 * Created lazily on the first call, when the constructor reads the ini or else writes a new
	 * one.
	 */
	public static AppConfig get ()
	{
		if ( instance == null ) instance = new AppConfig();
		return instance;
	}

	// ── Storage ──────────────────────────────────────────────────
	/** Raw parsed values : section -> key -> rawValue */
	private final Map<String,Map<String,String>> sections = new LinkedHashMap<>();

	/** Path of the ini file, used for loading and for writing defaults */
	private Path configPath;

	// ── Constructor ──────────────────────────────────────────────
	private AppConfig ()
	{
		loadDefaults();
		configPath = resolveConfigPath();
		if ( configPath != null && java.nio.file.Files.exists( configPath ) )
		{
			try
			{
				// Read errors are logged, and the getters' fallback values stay in effect.
				List<String> lines = java.nio.file.Files.readAllLines( configPath, java.nio.charset.StandardCharsets.UTF_8 );
				parseIni( lines );
			}
			catch ( IOException e )
			{
				System.err.println( "[AppConfig] Cannot read " + configPath + " : " + e.getMessage() );
			}
		}
		else
		{
			// File is absent → create it with built-in defaults
			if ( configPath == null )
				configPath = Paths.get( System.getProperty("user.dir"), "vellavel.ini" );
			// Reached only when no ini was found, so an existing file is never overwritten here.
			saveDefaults();
		}
	}

	// ── File discovery & writing ─────────────────────────────────

	/**
	 * Locates vellavel.ini.
	 * Search order:
	 *  1. Next to the JAR
	 *  2. Current working directory
	 *  3. ~/.vellavel/vellavel.ini
	 */
	private Path resolveConfigPath ()
	{
		try
		{
			Path jarDir = Paths.get(
					AppConfig.class.getProtectionDomain()
					.getCodeSource().getLocation().toURI() )
					.getParent();
			// When the ini is absent next to the jar, that path is kept in configPath as the
			// creation target, yet copies in the working directory or home folder still win.
			Path p = jarDir.resolve( "vellavel.ini" );
			if ( java.nio.file.Files.exists( p ) ) return p;
			// JAR path found but ini absent -> remembered as creation target
			configPath = p;
		}
		catch ( Exception ignore ) {}

		// Fallback: working directory
		Path p2 = Paths.get( System.getProperty("user.dir"), "vellavel.ini" );
		if ( java.nio.file.Files.exists( p2 ) ) return p2;

		Path p3 = Paths.get( System.getProperty("user.home"), ".vellavel", "vellavel.ini" );
		// The home path is only searched, never chosen as the place to create the file.
		if ( java.nio.file.Files.exists( p3 ) ) return p3;

		// Not found: return JAR path (may be null) for creation
		return configPath;
	}

	/** Parses INI content into the internal map. Lines starting with ';' or '#' are comments. */
	private void parseIni (List<String> lines)
	{
		// Keys that appear before any section header land in "general".
		String currentSection = "general";
		for ( String raw : lines )
		{
			String line = raw.trim();
			if ( line.isEmpty() || line.startsWith(";") || line.startsWith("#") ) continue;
			if ( line.startsWith("[") && line.endsWith("]") )
			{
				// "[ Window ]" becomes section "window"; section names and keys are lowercased,
				// while values keep their case.
				currentSection = line.substring( 1, line.length() - 1 ).trim().toLowerCase();
				sections.computeIfAbsent( currentSection, k -> new LinkedHashMap<>() );
				continue;
			}
			int eq = line.indexOf( '=' );
			// Lines with no '=' or with an empty key such as "=5" are dropped.
			if ( eq <= 0 ) continue;
			String key = line.substring( 0, eq ).trim().toLowerCase();
			String val = line.substring( eq + 1 ).trim();
			// Strip inline comments (space + semicolon)
			int comment = val.indexOf( " ;" );
			// Only " ;" counts as a comment, so "a;b" stays whole while "1400 ; px" becomes
			// "1400".
			if ( comment > 0 ) val = val.substring( 0, comment ).trim();
			// A repeated key overwrites the earlier value, so the last one wins.
			sections.computeIfAbsent( currentSection, k -> new LinkedHashMap<>() ).put( key, val );
		}
	}

	// ── Raw getters ──────────────────────────────────────────────

	public String getString (String section, String key, String defaultValue)
	{
		// Both names are lowercased here to match how parseIni stored them, making lookups
		// case-insensitive.
		Map<String,String> sec = sections.get( section.toLowerCase() );
		if ( sec == null ) return defaultValue;
		return sec.getOrDefault( key.toLowerCase(), defaultValue );
	}

	public int getInt (String section, String key, int defaultValue)
	{
		// A value like "1400px" or an empty value falls back to the default.
		try { return Integer.parseInt(getString(section, key, String.valueOf(defaultValue)).trim()); }
		catch ( NumberFormatException e ) { return defaultValue; }
	}

	public boolean getBool (String section, String key, boolean defaultValue)
	{
		String v = getString( section, key, String.valueOf(defaultValue) ).trim().toLowerCase();
		// Only "true", "1" or "yes" (any case) count as true; "on" and "false" both give false,
		// and a missing key gives the default.
		return v.equals("true") || v.equals("1") || v.equals("yes");
	}

	public float getFloat (String section, String key, float defaultValue)
	{
		try { return Float.parseFloat(getString(section, key, String.valueOf(defaultValue)).trim()); }
		catch ( NumberFormatException e ) { return defaultValue; }
	}

	// ── Typed getters ────────────────────────────────────────────

	/**
	 * Reads a color from the config.
	 * Accepted formats: {@code #RRGGBB}  or  {@code R,G,B} (decimal 0-255).
	 */
	public Color getColor (String section, String key, Color defaultValue)
	{
		String val = getString( section, key, null );
		if ( val == null ) return defaultValue;
		val = val.trim();
		try
		{
			if ( val.startsWith("#") )
			{
				// Color.decode reads the whole string as one number, so "#FFF" gives 0x000FFF, a
				// dark blue, not white.
				return Color.decode( val ); // handles #RRGGBB
			}
			// decimal R,G,B form
			String[] parts = val.split( "," );
			// A wrong part count returns the default without a log line; parts outside 0-255 or
			// non-numeric throw and are logged.
			if ( parts.length != 3 ) return defaultValue;
			return new Color(
					Integer.parseInt(parts[0].trim()),
					Integer.parseInt(parts[1].trim()),
					Integer.parseInt(parts[2].trim()) );
		}
		catch ( Exception e )
		{
			System.err.println( "[AppConfig] Invalid color '" + val + "' for " + section + "." + key );
			return defaultValue;
		}
	}

	/**
	 * Reads a Font from the config.
	 * Format: {@code FontName,style,size}  (style: plain | bold | italic | bolditalic)
	 */
	public Font getFont (String section, String key, Font defaultValue)
	{
		String val = getString( section, key, null );
		if ( val == null ) return defaultValue;
		String[] parts = val.split( "," );
		if ( parts.length < 3 ) return defaultValue;
		try
		{
			String name  = parts[0].trim();
			// An unknown style word yields plain, and any parts after the third are ignored.
			int style    = switch ( parts[1].trim().toLowerCase() )
			{
				case "bold"       -> Font.BOLD;
				case "italic"     -> Font.ITALIC;
				case "bolditalic" -> Font.BOLD | Font.ITALIC;
				default           -> Font.PLAIN;
			};
			int size     = Integer.parseInt( parts[2].trim() );
			// An unknown family name does not fail, because AWT falls back to its Dialog font.
			return new Font( name, style, size );
		}
		catch ( Exception e )
		{
			System.err.println( "[AppConfig] Invalid font '" + val + "' for " + section + "." + key );
			return defaultValue;
		}
	}

	// ── Convenience accessors (most commonly needed) ─────────────

	// [window]
	public int windowWidth ()       { return getInt("window","width",      1400); }
	public int windowHeight ()      { return getInt("window","height",     900);  }
	public int windowMinWidth ()    { return getInt("window","min_width",  900);  }
	public int windowMinHeight ()   { return getInt("window","min_height", 600);  }

	// [layout]
	public int treePanelWidth ()    { return getInt("layout","tree_panel_width",  250); }
	public int xsltPanelWidth ()    { return getInt("layout","xslt_panel_width",  360); }
	public int messagesPanelHeight(){ return getInt("layout","messages_height",  180); }
	public int attrPanelRatio ()    { return getInt("layout","attr_panel_ratio",  35);  }  // % bottom
	/**
	 * The float is widened to double, so 0.65f comes back as about 0.6499999761581421.
	 */
	public double leftSplitWeight ()    { return getFloat("layout","left_split_weight",   0.0f);  }
	public double centerSplitWeight ()  { return getFloat("layout","center_split_weight", 0.65f); }
	public double verticalSplitWeight () { return getFloat("layout","vertical_split_weight", 0.75f); }

	// [editor]
	public Font    editorFont ()         { return getFont("editor","font", new Font("Monospaced",Font.PLAIN,13)); }
	public int     tabSize ()            { return getInt("editor","tab_size", 2); }
	public boolean tabsEmulated ()       { return getBool("editor","tabs_emulated", true); }
	public boolean codeFolding ()        { return getBool("editor","code_folding", true); }
	public boolean autoIndent ()         { return getBool("editor","auto_indent",  true); }
	public boolean bracketMatching ()    { return getBool("editor","bracket_matching", true); }
	public boolean highlightCurrentLine(){ return getBool("editor","highlight_current_line", true); }
	public boolean lineNumbers ()        { return getBool("editor","line_numbers", true); }
	public boolean animateBrackets()     { return getBool("editor","animate_brackets", true); }

	// [xslt]
	public Font xsltFont ()        { return getFont("xslt","font", new Font("Monospaced",Font.PLAIN,12)); }
	public int  xsltTabSize ()     { return getInt("xslt","tab_size", 2); }

	// ── Colors (fixed, not read from the ini) ────────────────────

	// backgrounds
	public Color bgPanel ()         { return new Color(0xF5,0xF5,0xF7); }
	/**
	 * Each call returns a new Color, and the ini has no color keys.
	 */
	public Color bgToolbar ()       { return new Color(0xED,0xED,0xF0); }
	public Color bgEditor ()        { return new Color(0xFF,0xFF,0xFF); }
	public Color bgField ()         { return new Color(0xF0,0xF0,0xF3); }
	public Color bgConsole ()       { return new Color(0xFF,0xFF,0xFF); }
	public Color bgButton ()        { return new Color(0x4B,0x6E,0xAF); }
	public Color bgButtonHover ()   { return new Color(0x3F,0x5F,0xA0); }
	public Color bgSelection ()     { return new Color(0xC7,0xD7,0xF5); }
	public Color bgGutter ()        { return new Color(0xE6,0xE6,0xE9); }
	public Color bgHeader ()        { return new Color(0xE0,0xE0,0xE3); }
	public Color bgGrid ()          { return new Color(0xD8,0xD8,0xDB); }

	// foregrounds
	public Color fgNormal ()        { return new Color(0x2A,0x2A,0x2A); }
	public Color fgDim ()           { return new Color(0x6A,0x6A,0x6A); }
	public Color fgGutter ()        { return new Color(0x9A,0x9A,0x9A); }
	public Color fgElement ()       { return new Color(0x00,0x5F,0xAF); }
	public Color fgAttribute ()     { return new Color(0x7A,0x4F,0xA8); }
	public Color fgTextNode ()      { return new Color(0x3A,0x7F,0x2E); }
	public Color fgSuccess ()       { return new Color(0x2E,0x8B,0x2E); }
	public Color fgError ()         { return new Color(0xD0,0x30,0x30); }
	public Color fgWarning ()       { return new Color(0xC8,0x9A,0x00); }
	public Color fgBorder ()        { return new Color(0xC8,0xC8,0xC8); }
	public Color fgBorderDark ()    { return new Color(0xA0,0xA0,0xA0); }
	public Color fgTabClose ()      { return new Color(0x7A,0x7A,0x7A); }

	// ── Fonts [toolbar] section ──────────────────────────────────

	/** Font of the [toolbar] section. */
	public Font toolbarFont ()   { return getFont("toolbar","font", new Font("Dialog",Font.PLAIN,12)); }

	public int findFieldWidth () { return getInt("toolbar","find_field_width", 200); }

	// ── Save defaults to file ─────────────────────────────────────

	/** Defaults come from the getters' fallback values; nothing is stored here. */
	private void loadDefaults ()
	{
	}

	/** Writes the built-in defaults to a documented vellavel.ini file. */
	public void saveDefaults ()
	{
		// With no resolved path, nothing is written.
		if ( configPath == null ) return;
		try
		{
			// Creates the parent folder when needed, and the write then replaces any existing
			// file.
			java.nio.file.Files.createDirectories( configPath.getParent() );
			List<String> lines = buildIniContent();
			java.nio.file.Files.write( configPath, lines, java.nio.charset.StandardCharsets.UTF_8 );
			System.out.println( "[AppConfig] Created default config: " + configPath );
		}
		catch ( IOException e )
		{
			System.err.println( "[AppConfig] Cannot write config: " + e.getMessage() );
		}
	}

	public Path getConfigPath () { return configPath; }

	/** Builds the full documented ini content. */
	private List<String> buildIniContent ()
	{
		// Values written here must match the getters' fallbacks, or a fresh ini would change
		// behaviour on the next launch.
		List<String> lines = new ArrayList<>();
		lines.add( "; ============================================================" );
		lines.add( "; vellaVel - Fichier de configuration" );
		lines.add( "; Couleurs : format #RRGGBB  ou  R,G,B" );
		lines.add( "; Polices  : Nom,style,taille   (style = plain|bold|italic|bolditalic)" );
		lines.add( "; ============================================================" );
		lines.add( "" );

		lines.add( "[window]" );
		lines.add( "; Taille initiale de la fen\u00eatre principale" );
		lines.add( "width          = 1400" );
		lines.add( "height         = 900" );
		lines.add( "min_width      = 900" );
		lines.add( "min_height     = 600" );
		lines.add( "" );

		lines.add( "[layout]" );
		lines.add( "; Largeurs/hauteurs initiales des panneaux (pixels)" );
		lines.add( "tree_panel_width        = 250" );
		lines.add( "xslt_panel_width        = 360" );
		lines.add( "messages_height         = 180" );
		lines.add( "; Ratio du panneau attributs dans le split gauche (% bas)" );
		lines.add( "attr_panel_ratio        = 35" );
		lines.add( "; Poids des s\u00e9parateurs (0.0 \u00e0 1.0)" );
		lines.add( "left_split_weight       = 0.0" );
		lines.add( "center_split_weight     = 0.65" );
		lines.add( "vertical_split_weight   = 0.75" );
		lines.add( "" );

		lines.add( "[editor]" );
		lines.add( "; Police de l'\u00e9diteur XML principal" );
		lines.add( "font                    = Monospaced,plain,13" );
		lines.add( "; Taille de la tabulation" );
		lines.add( "tab_size                = 2" );
		lines.add( "; true = tabulations remplac\u00e9es par des espaces" );
		lines.add( "tabs_emulated           = true" );
		lines.add( "code_folding            = true" );
		lines.add( "auto_indent             = true" );
		lines.add( "bracket_matching        = true" );
		lines.add( "animate_brackets        = true" );
		lines.add( "highlight_current_line  = true" );
		lines.add( "line_numbers            = true" );
		lines.add( "" );

		lines.add( "[xslt]" );
		lines.add( "font                    = Monospaced,plain,12" );
		lines.add( "tab_size                = 2" );
		lines.add( "" );

		lines.add( "[toolbar]" );
		lines.add( "font                    = Dialog,plain,12" );
		lines.add( "find_field_width        = 200" );
		lines.add( "" );

		return lines;
	}
}
