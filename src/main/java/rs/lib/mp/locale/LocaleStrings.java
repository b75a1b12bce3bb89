/*
 * Holds the current language and system locale, and looks up translated strings in an in-memory
 * table keyed first by language code and then by string key. translate looks in the current
 * language, then in "en", then falls back to the key; formatString builds on it to fill numbered
 * placeholders. Once a language is set, setSystemLocale must already have been called, or
 * translate throws. setLanguage also derives the right-to-left flags and fires localeChanged.
 */
package rs.lib.mp.locale;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import rs.lib.mp.Log2;
import rs.lib.mp.Timer;
import rs.lib.mp.x.Event;
import app.event.Signal;

public final class LocaleStrings {

	private static String language;

	/**
	 * System locale, e.g. "en-US"
	 */
	private static String systemLocale;

	public static boolean isRtl;

	public static boolean isRtlLayout;

	public static final LocaleStrings instance = new LocaleStrings();
	public static final LocaleStrings INSTANCE = instance;
	public static Signal<Event> localeChanged = new Signal<>(false, 1, null);
	/**
	 * Language code to a map of key to translated text; this class only reads it, and entries are
	 * added through the map returned by getTranslations.
	 */
	private static HashMap<String, Map<String, String>> translations = new HashMap<>();

	public static Timer changeListener;
	/**
	 * Becomes true on the first setLanguage call that changes the language and never goes back.
	 */
	private static boolean initialized;

	private LocaleStrings() {
	}

	/**
	 * Joins language and country with a hyphen unless the country is empty, then maps a few codes:
	 * ("zh","TW") becomes "zh-TW" and then "cht", ("nb","NO") becomes "no-NO", and ("en","") stays
	 * "en".
	 */
	public static final String normalizeLanguage(String isoLanguage, String isoCountry) {
		String code = isoLanguage;
		if (!Objects.equals(isoCountry, "")) {
			code = code + "-" + isoCountry;
		}
		if (Objects.equals("zh-CN", code)) {
			code = "chs";
		}
		if (Objects.equals("zh-HK", code)) {
			code = "cht";
		}
		if (Objects.equals("zh-TW", code)) {
			code = "cht";
		}
		if (Objects.equals("nb-NO", code)) {
			code = "no-NO";
		}
		if (Objects.equals("in-ID", code)) {
			code = "id";
		}
		return code;
	}

	/**
	 * Translates the key and replaces {n} placeholders with args[n].
	 */
	public static final String formatString(String key, String... args) {
		// Placeholders are read one character at a time: "Hi {0}, {1}" with args "Ann" and "Bob"
		// becomes "Hi Ann, Bob". Here "{" enters index mode, digits collect into indexText, and
		// "}" inserts the argument at that index.
		String translate = translate(key);
		String result = "";
		String indexText = "";
		boolean insideBraces = false;
		int length = translate.length();
		int next;
		for (int i = 0; i < length; i = next) {
			next = i + 1;
			String substring = translate.substring(i, next);
			int index = -1;
			int digit = -1;
			try {
				digit = Integer.parseInt(substring);
			} catch (NumberFormatException e) {
			}
			if (insideBraces) {
				if (digit != -1) {
					indexText = indexText + digit;
					continue;
				}
				if (Objects.equals("}", substring)) {
					try {
						index = Integer.parseInt(indexText);
					} catch (NumberFormatException e) {
					}
					// An index outside args is logged as severe and nothing is inserted for it,
					// e.g. "{2}" with two args.
					if (index >= 0 && index + 1 <= args.length) {
						result = result + args[index];
						indexText = "";
					} else {
						Log2.logSevere("Unexpected index value, index=" + index + ", arguments.length=" + args.length
								+ ", key=" + key);
					}
					insideBraces = false;
					continue;
				}
			}
			if (Objects.equals("{", substring)) {
				insideBraces = true;
				continue;
			}
			result = result + substring;
			insideBraces = false;
		}
		return result;
	}

	public static final String translate(String key) {
		// With no language set, every key comes back unchanged, and the system locale check below
		// is skipped.
		if (language == null) {
			return key;
		}
		if (systemLocale == null) {
			throw new IllegalStateException("ourSystemLocale is null");
		}
		String translation = getTranslation(key);
		// Falls back to English, then to the key itself
		if (translation == null || Objects.equals(translation, "")) {
			Map<String, String> map = translations.get("en");
			if (map != null) {
				translation = map.get(key);
			}
		}
		// An empty translation counts as missing, in both the current language and English.
		return translation != null && !Objects.equals(translation, "") ? translation : key;
	}

	public static final String get(String key) {
		return translate(key);
	}

	public static final String format(String key, String... args) {
		return formatString(key, args);
	}

	public static final String getDoneLabel() {
		String doneKey = "Done";
		// English skips the lookup; elsewhere, when "Done" has no translation, the "Finish"
		// translation, or the word "Finish" itself, is used instead.
		if (Objects.equals("en", getLanguageCode(language))) {
			return doneKey;
		}
		String translate = translate(doneKey);
		return Objects.equals(translate, doneKey) ? translate("Finish") : translate;
	}

	public static final String getLanguage() {
		return language;
	}

	/**
	 * Cuts a locale to its two-letter language when the hyphen is at index 2: "en-US" gives "en",
	 * while "chs" and "fil-PH" are returned unchanged.
	 */
	public static final String getLanguageCode(String locale) {
		if (locale != null && !Objects.equals(locale, "") && locale.indexOf("-") == 2) {
			locale = locale.substring(0, 2);
		}
		return locale;
	}

	public static final String getTranslation(String key) {
		Map<String, String> map = translations.get(language);
		return map != null ? map.get(key) : null;
	}

	public static final String getOptionsLabel() {
		String optionsKey = "Options";
		String translate = translate(optionsKey);
		// Without a translation for "Options" the label reads "Settings".
		return Objects.equals(optionsKey, translate) ? "Settings" : translate;
	}

	public static final String getSystemLocale() {
		return systemLocale;
	}

	/**
	 * Uses the system locale, not the chosen language: "ru", "uk" or "be" in any letter case count
	 * as Cyrillic.
	 */
	public static final boolean isCyrillicLocale() {
		String languageCode = getLanguageCode(systemLocale);
		if (languageCode != null) {
			String lowerCase = languageCode.toLowerCase();
			if (Objects.equals("ru", lowerCase) || Objects.equals("uk", lowerCase) || Objects.equals("be", lowerCase)) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isFinnishLocale() {
		String languageCode = getLanguageCode(systemLocale);
		if (languageCode != null) {
			return Objects.equals("fi", languageCode.toLowerCase());
		}
		return false;
	}

	public static final boolean isEnglishUk() {
		String locale = systemLocale;
		// Both "en-UK" and "en-GB" are treated as British English.
		return Objects.equals("en-UK", locale) || Objects.equals("en-GB", locale);
	}

	public static final boolean isEnglishUs() {
		return Objects.equals("en-US", systemLocale);
	}

	public static final void setLanguage(String value) {
		// Only a real change updates state and fires localeChanged. "ar" and "fa", including forms
		// like "ar-EG", turn on both right-to-left flags, and any other language turns them off.
		if (!Objects.equals(language, value)) {
			language = value;
			initialized = true;
			String languageCode = getLanguageCode(value);
			boolean rtl = Objects.equals(languageCode, "ar") || Objects.equals(languageCode, "fa");
			isRtlLayout = rtl;
			isRtl = rtl;
			localeChanged.dispatch(null);
		}
	}

	public static final void setSystemLocale(String value) {
		systemLocale = value;
	}

	public final HashMap<String, Map<String, String>> getTranslations() {
		return translations;
	}

	public final boolean isInitialized() {
		return initialized;
	}

}
