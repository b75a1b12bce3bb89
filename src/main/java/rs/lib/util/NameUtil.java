package rs.lib.util;

/**
 * Names for sounds and sprites: a number as an English word, a name with a capital first letter.
 */
public final class NameUtil {
    public static final NameUtil INSTANCE = new NameUtil();
    private static final String[] WORDS = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten"};

    private NameUtil() {
    }

    /**
     * 0 to 10 as a word, e.g. 3 gives "three"; other numbers as digits.
     */
    public String nameOf(int number) {
        return number >= 0 && number < WORDS.length ? WORDS[number] : String.valueOf(number);
    }

    /**
     * e.g. "milk" gives "Milk".
     */
    public String displayNameOf(String name) {
        if (name == null || name.isEmpty()) return name;
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
