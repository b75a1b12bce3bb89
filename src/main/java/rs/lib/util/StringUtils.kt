package rs.lib.util

class StringUtils {
    companion object {
        /**
         * Null, empty or only white space.
         */
        fun isEmpty(text: String?): Boolean = text == null || text.isBlank()
    }
}
