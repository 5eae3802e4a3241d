/*
 * Checks, through the shared I18n instance, that all 15 languages can be selected and each
 * translates every key, and that messages taking an argument keep it.
 */
package vellavel.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The shipped language list and translation files.
 */
class I18nTest {

    static final List<String> WITH_ARGUMENT = List.of("message_saved", "dialog_error_saving",
            "dialog_error_reading_file", "dialog_error_loading_file", "dialog_save_changes",
            "message_config_file", "dialog_error_open_link");

    final I18n i18n = I18n.getInstance();

    /**
     * The loop below leaves the last language selected, so each test ends by going back to FRA.
     */
    @AfterEach
    void backToFrench() { i18n.setLanguageCode("FRA"); }

    @Test
    void everyLanguageFileHasEveryKeyAndItsArguments() throws Exception {
        // INDEX_TO_KEY is private, so it is read by reflection; null entries and status_line_col
        // are skipped below.
        Field f = I18n.class.getDeclaredField("INDEX_TO_KEY");
        f.setAccessible(true);
        String[] keys = (String[]) f.get(null);
        assertEquals(15, I18n.LANGUAGES.size());
        assertEquals("Francais", i18n.getCurrentLanguage());
        // For each code, a translation equal to the key itself counts as missing.
        for (String code : I18n.LANGUAGES.values()) {
            assertTrue(i18n.setLanguageCode(code), code);
            for (String key : keys)
                if (key != null && !key.equals("status_line_col"))
                    assertNotEquals(key, i18n.t(key), code + " " + key);
            // A lone quote would make MessageFormat drop the argument.
            for (String key : WITH_ARGUMENT)
                assertTrue(i18n.t(key, "ARG#").contains("ARG#"), code + " " + key + ": " + i18n.t(key, "ARG#"));
        }
    }
}
