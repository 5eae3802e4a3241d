/*
 * Maps numbered translation records from XML files onto string keys and serves them, with optional
 * MessageFormat arguments, through one lazily created instance. A static block first reads the
 * language list from LANGUAGES.XML into two maps, name to code and code to name, and falls back to
 * a built-in list if that file is missing or unreadable. Each language switch clears the
 * translation map and reloads it from TRANSLATIONS_<code>.XML. That file is looked up on the
 * classpath, then under the working directory, then under src. A key with no translation is
 * returned unchanged.
 */
package vellavel.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class I18n {

    // ════ Table index 1-80 -> clé ════
    private static final String[] INDEX_TO_KEY = {
        null,                           // 0
        "app_title",                    // 1
        "menu_file",                    // 2
        "menu_new",                     // 3
        "menu_open",                    // 4
        "menu_save",                    // 5
        "menu_save_as",                 // 6
        "menu_close_tab",               // 7
        "menu_exit",                    // 8
        "menu_edit",                    // 9
        "menu_undo",                    // 10
        "menu_redo",                    // 11
        "menu_cut",                     // 12
        "menu_copy",                    // 13
        "menu_paste",                   // 14
        "menu_format_xml",              // 15
        "menu_find_replace",            // 16
        "menu_document",                // 17
        "menu_validate",                // 18
        "menu_validate_schema",         // 19
        "menu_transform",               // 20
        "menu_view",                    // 21
        "menu_show_structure_tree",     // 22
        "menu_show_xslt_panel",         // 23
        "menu_show_messages_panel",     // 24
        "menu_open_config",             // 25
        "menu_language",                // 26
        "menu_help",                    // 27
        "menu_about",                   // 28
        "toolbar_new",                  // 29
        "toolbar_open",                 // 30
        "toolbar_save",                 // 31
        "toolbar_validate",             // 32
        "toolbar_transform",            // 33
        "toolbar_format",               // 34
        "label_find",                   // 35
        "dialog_open_xml_title",        // 36
        "dialog_open_xml_filter",       // 37
        "dialog_error_title",           // 38
        "dialog_error_reading_file",    // 39
        "dialog_save_xml_title",        // 40
        "dialog_xml_files",             // 41
        "dialog_error_saving",          // 42
        "message_saved",                // 43
        "dialog_select_xsd_title",      // 44
        "dialog_xsd_files",             // 45
        "message_config_path_unknown",  // 46
        "dialog_config_title",          // 47
        "message_config_file",          // 48
        "dialog_save_changes",          // 49
        "dialog_unsaved_changes_title", // 50
        "dialog_find_replace_title",    // 51
        "label_replace",                // 52
        "button_find_next",             // 53
        "button_replace",               // 54
        "button_replace_all",           // 55
        "about_title",                  // 56
        "about_html",                   // 57
        "panel_attributes",             // 58
        "table_name",                   // 59
        "table_value",                  // 60
        "table_type",                   // 61
        "panel_structure",              // 62
        "tree_empty",                   // 63
        "tree_document",                // 64
        "tree_parse_error",             // 65
        "tab_messages",                 // 66
        "tab_xpath",                    // 67
        "tab_transform_result",         // 68
        "button_run",                   // 69
        "panel_xslt_editor",            // 70
        "button_load_xslt",             // 71
        "dialog_load_xslt_title",       // 72
        "dialog_error_loading_file",    // 73
        "status_line_col",              // 74
        "menu_online_help",             // 75
        "menu_forum",                   // 76
        "menu_tutorials",               // 77
        "dialog_link_title",            // 78
        "dialog_error_open_link",       // 79
        "about_close"                   // 80
    };

    /**
     * Maps display name to upper-case code in insertion order. After loadLanguages, that order
     * follows LAN_INDEX ascending, and the constructor uses the first entry when the default name
     * is absent.
     */
    public static final Map<String, String> LANGUAGES = new LinkedHashMap<>();
    /**
     * Reverse of LANGUAGES, used by setLanguageCode. If two names share a code, the later one wins
     * here, while both stay in LANGUAGES.
     */
    private static final Map<String, String> LANGUAGE_NAMES_BY_CODE = new HashMap<>();

    private static I18n instance;
    /**
     * Holds only the current language's texts and is emptied on every load.
     */
    private final Map<String, String> translations = new HashMap<>();
    private String currentLanguage = "Francais";
    private String currentLanguageCode = "FRA";

    static {
        // Runs before any instance exists, so the constructor can already check LANGUAGES.
        loadLanguages();
    }

    private I18n() {
        // If "Francais" is not listed, this falls back to the first listed language. With an empty
        // list the French defaults stay, and load looks for TRANSLATIONS_FRA.XML.
        if (!LANGUAGES.containsKey(currentLanguage) && !LANGUAGES.isEmpty()) {
            currentLanguage = LANGUAGES.keySet().iterator().next();
            currentLanguageCode = LANGUAGES.get(currentLanguage);
        }
        load(currentLanguageCode);
    }

    public static I18n getInstance() {
        // The first call builds the instance, which loads the default language; later calls return
        // that same object.
        if (instance == null)
            instance = new I18n();
        return instance;
    }

    /**
     * Matches the display name exactly as stored in LANGUAGES. An unknown name leaves the state
     * untouched and returns false.
     */
    public boolean setLanguage(String languageName) {
        String code = LANGUAGES.get(languageName);
        if (code != null) {
            currentLanguage = languageName;
            currentLanguageCode = code;
            load(code);
            return true;
        }
        return false;
    }

    public boolean setLanguageCode(String languageCode) {
        if (languageCode == null)
            return false;
        // Normalizing the same way as addLanguage lets " fra" or "Fra" match the stored "FRA".
        String normalizedCode = languageCode.trim().toUpperCase(Locale.ROOT);
        String languageName = LANGUAGE_NAMES_BY_CODE.get(normalizedCode);
        if (languageName != null) {
            currentLanguage = languageName;
            currentLanguageCode = normalizedCode;
            load(normalizedCode);
            return true;
        }
        return false;
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }

    public String getCurrentLanguageCode() {
        return currentLanguageCode != null ? currentLanguageCode : "FRA";
    }

    public String t(String key, Object... args) {
        String text = translations.getOrDefault(key, key);
        // Without args the stored text is returned as is, so quotes and braces stay literal.
        if (args.length > 0) {
            try { text = MessageFormat.format(text, args); }
            catch (IllegalArgumentException ignored) {}
        }
        return text;
    }

    // ════ Chargement des langues (LANGUAGES.XML) ════

    private static void loadLanguages() {
        LANGUAGES.clear();
        LANGUAGE_NAMES_BY_CODE.clear();
        // The leading "/" resolves from the classpath root rather than this class's package. The
        // second path is relative to the working directory.
        try (InputStream is = openResource("/XML/LANGUAGES.XML", "XML/LANGUAGES.XML")) {
            if (is == null) {
                loadDefaultLanguages();
                return;
            }
            DocumentBuilder db = newDocumentBuilder();
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            NodeList records = doc.getElementsByTagName("RECORD");
            // The TreeMap sorts records by numeric LAN_INDEX, so file order doesn't matter and
            // LANGUAGES follows the index order. A repeated index keeps only the last record.
            Map<Integer, String[]> byIndex = new TreeMap<>();
            for (int i = 0; i < records.getLength(); i++) {
                Element rec = (Element) records.item(i);
                String index = getText(rec, "LAN_INDEX");
                String code = getText(rec, "LAN_CODE");
                String country = getText(rec, "LAN_COUNTRY");
                // Records missing any of the three fields are skipped. A non-numeric LAN_INDEX
                // makes Integer.valueOf throw, and the outer catch then replaces everything with
                // the defaults.
                if (!index.isEmpty() && !code.isEmpty() && !country.isEmpty())
                    byIndex.put(Integer.valueOf(index), new String[] { country, code });
            }
            // If no record qualifies, LANGUAGES stays empty and the built-in list is not used.
            for (String[] entry : byIndex.values())
                addLanguage(entry[0], entry[1]);
        } catch (Exception ex) {
            System.err.println("I18n: failed to load LANGUAGES.XML: " + ex.getMessage());
            loadDefaultLanguages();
        }
    }

    /**
     * Built-in list used when LANGUAGES.XML cannot be found or parsed. These codes are the
     * suffixes load appends to TRANSLATIONS_.
     */
    private static void loadDefaultLanguages() {
        LANGUAGES.clear();
        LANGUAGE_NAMES_BY_CODE.clear();
        addLanguage("Deutsch", "DEU");
        addLanguage("English", "GBR");
        addLanguage("Espanol", "ESP");
        addLanguage("Francais", "FRA");
        addLanguage("Italiano", "ITA");
        addLanguage("Nederlands", "NEE");
        addLanguage("Polski", "POL");
        addLanguage("Portugues", "POR");
        addLanguage("العربية", "ARA");
        addLanguage("中文", "CHI");
        addLanguage("日本語", "JAP");
        addLanguage("Русский", "RUS");
        addLanguage("Svenska", "SUE");
        addLanguage("Ελληνικά", "GRE");
        addLanguage("한국어", "COR");
    }

    private static void addLanguage(String name, String code) {
        // Codes are stored trimmed and upper-case so setLanguageCode and file names agree; for
        // example, " gbr" becomes "GBR" and load reads TRANSLATIONS_GBR.XML.
        String normalizedCode = code.trim().toUpperCase(Locale.ROOT);
        LANGUAGES.put(name, normalizedCode);
        LANGUAGE_NAMES_BY_CODE.put(normalizedCode, name);
    }

    // ════ Chargement des traductions (TRANSLATIONS_XXX.XML) ════

    private void load(String code) {
        // Clearing first means a missing or broken file leaves no texts, so t returns raw keys
        // rather than the previous language's texts.
        translations.clear();
        String resourcePath = "/XML/TRANSLATIONS_" + code + ".XML";
        String filePath = "XML/TRANSLATIONS_" + code + ".XML";
        try (InputStream is = openResource(resourcePath, filePath)) {
            if (is == null) {
                System.err.println("I18n: resource not found: " + resourcePath);
                return;
            }
            DocumentBuilder db = newDocumentBuilder();
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            NodeList records = doc.getElementsByTagName("RECORD");
            for (int i = 0; i < records.getLength(); i++) {
                Element rec = (Element) records.item(i);
                String index = getText(rec, "TRA_INDEX");
                String text  = getText(rec, "TRA_TEXTE");
                try {
                    // An index of 0, a negative one, or one above 80 is silently ignored. A
                    // non-numeric or empty index is reported, and only that record is skipped. A
                    // repeated index keeps the later text.
                    int idx = Integer.parseInt(index);
                    if (idx > 0 && idx < INDEX_TO_KEY.length)
                        translations.put(INDEX_TO_KEY[idx], text);
                } catch (NumberFormatException nfe) {
                    System.err.println("I18n: invalid TRA_INDEX \"" + index + "\" in " + code);
                }
            }
        } catch (Exception ex) {
            System.err.println("I18n: failed to load " + code + ": " + ex.getMessage());
        }
    }

    // ════ Utilitaires ════

    // Parser that does not resolve external entities or external DTDs
    private static DocumentBuilder newDocumentBuilder() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This feature name belongs to the JDK's bundled Apache-derived parser. A factory that
        // doesn't recognize it makes setFeature throw ParserConfigurationException, which the
        // callers' catch blocks handle as a load failure.
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        return dbf.newDocumentBuilder();
    }

    /**
     * Returns null instead of throwing when no candidate exists. Callers close the stream through
     * try-with-resources.
     */
    private static InputStream openResource(String resourcePath, String filePath) throws Exception {
        InputStream is = I18n.class.getResourceAsStream(resourcePath);
        if (is != null) return is;
        File f = new File(filePath);
        if (f.exists()) return new FileInputStream(f);
        // For example, XML/LANGUAGES.XML is tried as src/XML/LANGUAGES.XML, which covers runs from
        // the project root.
        f = new File("src", filePath);
        if (f.exists()) return new FileInputStream(f);
        return null;
    }

    /**
     * Takes the first matching descendant at any depth, trimmed. A missing tag yields "", which
     * loadLanguages treats as an absent field and load stores as empty text.
     */
    private static String getText(Element parent, String tag) {
        NodeList nl = parent.getElementsByTagName(tag);
        return nl.getLength() > 0 ? nl.item(0).getTextContent().trim() : "";
    }
}
