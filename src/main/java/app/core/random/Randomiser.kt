package app.core.random

/**
 * Picks one of its values at random, each as often as its weight says: with weights 0.8, 0.1 and
 * 0.1 the first comes about eight times in ten. The weights need not add up to 1.
 */
class Randomiser<T>(private val items: Array<Pair<Float, T>>) {
    private val total = items.fold(0f) { sum, item -> sum + item.first }

    fun next(): T {
        var r = (Math.random() * total).toFloat()
        for (item in items) {
            r -= item.first
            if (r <= 0f) return item.second
        }
        // Float rounding may leave a small remainder; the last value takes it.
        return items[items.size - 1].second
    }
}
