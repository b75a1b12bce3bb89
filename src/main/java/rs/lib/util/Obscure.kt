package rs.lib.util

/** The text for a log: its first and last four characters only, the rest hidden. */
fun obscure(text: String): String =
    if (text.length <= 8) "*".repeat(text.length) else text.take(4) + "*".repeat(text.length - 8) + text.takeLast(4)
