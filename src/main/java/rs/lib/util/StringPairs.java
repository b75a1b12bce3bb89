package rs.lib.util;

public class StringPairs {
    /**
     * Joins the strings pair by pair, separating the pairs with ", ", for instance joinPairs("a=", "1", "b=", "2") will produce the string "a=1, b=2"
     */
    public static String joinPairs(String... pairs) {
        StringBuilder builder = new StringBuilder();
        // Expects an even number of arguments; an odd count throws ArrayIndexOutOfBoundsException
        // on the final pair.
        for (int i=0; i<pairs.length; i+=2) {
            String name = pairs[i];
            String glue = pairs[i+1];
            builder.append(name).append(glue);
            // The separator goes only between pairs, never after the last one.
            if (i+2<pairs.length) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }
}
