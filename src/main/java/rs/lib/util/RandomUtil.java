package rs.lib.util;

import java.util.List;

import app.core.DebugLog;

import rs.lib.mp.FloatRange;
import rs.lib.mp.IntRange;
import rs.lib.mp.time.Clock;

/**
 * Random helpers built on Math.random. Most reduce to lerpRandom, which maps a seed in 0..1 onto a
 * range and draws a fresh seed when the seed is NaN. The $default methods mirror default
 * arguments: a set mask bit replaces that argument with NaN. Integer picks widen the range by one
 * and floor it, and weighted picks subtract weights from a scaled random value until it reaches
 * zero or below.
 */
public final class RandomUtil {

    public static final float getMinuteSeed(long t, float intervalMin) {
        float dayMs = (float) (t % Clock.DAY_MS);
        double dayMin = dayMs / 60000L;
        // The interval number is divided by the number of intervals per day, so the result
        // spans 0 to 1 for any interval length.
        double intervalCount = Math.floor(dayMin / intervalMin);
        // With 15-minute intervals, 10:20 is 620 minutes, interval 41, and seed 41/96 ≈ 0.427.
        float seed = (float)(intervalCount / (1440.0 / intervalMin));
        // A negative t gives a negative remainder and so a negative seed, which is logged but
        // still returned.
        if (seed < 0 || seed > 1) {
            DebugLog.logSevere("getMinuteIntervalSeed(), unexpected seed value, seed = " + seed);
        }

        return seed;
    }

    public static final float lerpRandom(float min, float max, float seed) {
        if (Float.isNaN(seed)) {
            // NaN means no seed was given, so a fresh value in [0, 1) is drawn.
            seed = (float)Math.random();
        }

        float range = max - min;
        // Nothing is clamped: a seed above 1 goes past max, and a min greater than max gives a
        // value between the two in reverse.
        return min + range * seed;
    }

    public static float lerpRandom$default(float min, float max, float seed, int mask, Object marker) {
        if ((mask & 4) != 0) {
            seed = Float.NaN;
        }

        return lerpRandom(min, max, seed);
    }

    public final long randomLong(long min, long max, float seed) {
        // Adding 1 to max and then flooring makes max reachable: min 3, max 5 and seed 0.99 give 3
        // + 3*0.99 = 5.97, floored to 5.
        return (long)Math.floor(lerpRandom((float)min, (float)max + 1, seed));
    }

    public static long randomLong$default(RandomUtil util, long min, long max, float seed, int mask, Object marker) {
        if ((mask & 4) != 0) {
            seed = Float.NaN;
        }

        return util.randomLong(min, max, seed);
    }

    // Polar method: a normal sample squeezed into [0, 1), retried when it falls outside
    public static final double nextGaussian() {
        double x = Math.random() * 2 - 1;
        double y = Math.random() * 2 - 1;
        double d = x * x + y * y;
        if (d != 0 && !(d > 1)) {
            // Dividing by 6 and adding 0.5 centres the sample at 0.5 with standard deviation 1/6,
            // so about 99.7% lands in [0, 1) before the retry check.
            double result = x * Math.sqrt(-2 * Math.log(d) / d) / 6 + 0.5;
            return result < 0 || result >= 1 ? nextGaussian() : result;
        }

        // Points outside the unit circle or at its centre are rejected and redrawn by recursion.
        return nextGaussian();
    }

    public final float randomFloat(float min, float max) {
        // Mask 4 forces a NaN seed, so each call draws a new random value.
        return lerpRandom$default(min, max, Float.NaN, 4, (Object)null);
    }

    public static final float randomFloatInRange(FloatRange range, float seed) {
        if (Float.isNaN(seed)) {
            seed = (float)Math.random();
        }

        float end = range.getEnd();
        float start = range.getStart();
        float length = end - start;
        return range.getStart() + length * seed;
    }

    public static float randomFloatInRange$default(FloatRange range, float seed, int mask, Object marker) {
        if ((mask & 2) != 0) {
            seed = Float.NaN;
        }

        return randomFloatInRange(range, seed);
    }

    public static final float randomFloatInRangeUnseeded(FloatRange range) {
        return randomFloatInRange$default(range, 0.0F, 2, (Object) null);
    }

    public static final float randomFloatSpread(float min, float max) {
        return randomFloatBetween(min, max);
    }

    public static final float randomFloatBetween(float min, float max) {
        // The 0 seed passed here is discarded through mask 4, so the result is random rather than
        // min.
        return lerpRandom$default(min, max, 0.0F, 4, (Object)null);
    }

    public static final int randomIntBetween(int min, int max, float seed) {
        return (int)Math.floor(lerpRandom((float)min, (float)max + 1, seed));
    }

    public static int randomIntBetween$default(int min, int max, float seed, int mask, Object marker) {
        if ((mask & 4) != 0) {
            seed = Float.NaN;
        }

        return randomIntBetween(min, max, seed);
    }

    public static final int randomIntUnseeded(int min, int max) {
        return randomIntBetween(min, max);
    }

    public static final int randomIntBetween(int min, int max) {
        return randomIntBetween$default(min, max, 0.0F, 4, (Object)null);
    }

    public static final int randomIntInRange(IntRange range) {
        // Goes through randomLong on the instance, so both range ends are included, and the long
        // is then narrowed to int.
        return (int)randomLong$default(INSTANCE, (long)range.getStart(), (long)range.getEnd(), 0.0F, 4, (Object)null);
    }

    public static final long randomLongInRange(FloatRange range) {
        // The range ends are truncated to long before picking, e.g. 1.7..4.2 picks from 1 to 4.
        return randomLong$default(INSTANCE, (long)range.getStart(), (long)range.getEnd(), 0.0F, 4, (Object)null);
    }

    public final int randomStringIndex(String[] a) {
        double random = Math.random();
        double length = a.length;
        // Flooring random times length gives 0..length-1; with an empty array this is 0, and the
        // callers' index access then throws.
        return (int)Math.floor(random * length);
    }

    public final int randomIntIndex(int[] a) {
        double random = Math.random();
        double length = a.length;
        return (int)Math.floor(random * length);
    }

    public static final String pickString(String[] a) {
        return a[INSTANCE.randomStringIndex(a)];
    }

    public static final int pickInt(int[] a) {
        return a[INSTANCE.randomIntIndex(a)];
    }

    public static final <T> int randomIndex(T[] a) {
        double random = Math.random();
        double length = a.length;
        return (int)Math.floor(random * length);
    }

    public static final <T> T pickRandom(T[] a) {
        return a[randomIndex(a)];
    }

    // Picks a random non-null entry, then clears it in the list
    public static final String pickAndRemove(List<String> a) {
        // Starts at a random index and, while the entry is null, steps forward with wrap-around to
        // find a non-null one, taking at most size steps.
        int i = randomListIndex(a);
        String value = a.get(i);
        int i_limit = a.size();

        for(int i_index = 0; i_index < i_limit; ++i_index) {
            if (value == null) {
                i += 1;
                i %= a.size();
                value = a.get(i);
            }
        }

        // The slot is set to null rather than removed, so the list keeps its size and indexes;
        // once every entry is null, the loop runs its full length and null is returned.
        a.set(i, null);
        return value;
    }

    public static final <T> int randomListIndex(List<? extends T> a) {
        double random = Math.random();
        double size = a.size();
        return (int)Math.floor(random * size);
    }

    public static final <T> T pickFromList(List<? extends T> a) {
        return a.get(randomListIndex(a));
    }

    public static final int weightedIndex(float[] a, float total) {
        // A NaN total means the sum of all weights is computed here; a caller can pass a
        // precomputed total to skip this pass.
        if (Float.isNaN(total)) {
            total = 0;
            int i = 0;

            for(int i_limit = a.length; i < i_limit; ++i) {
                total += a[i];
            }
        }

        float r = (float)(total * Math.random());
        int i_limit = a.length;

        for(int i = 0; i < i_limit; ++i) {
            // With weights 1 and 3 and r = 2.5, r is 1.5 after index 0 and -1.5 after index 1, so
            // index 1 is returned.
            r -= a[i];
            if (r <= 0) {
                return i;
            }
        }

        // Reached when r stays above zero after every weight, such as when a passed total exceeds
        // their sum; the last index is then returned.
        return a.length - 1;
    }

    public static final int weightedIndex(float[] a) {
        return weightedIndex$default(a, 0, 2, null);
    }

    public static int weightedIndex$default(float[] a, float total, int mask, Object marker) {
        if ((mask & 2) != 0) {
            total = Float.NaN;
        }

        return weightedIndex(a, total);
    }

    public static final int weightedIndexUnseeded(float[] a) {
        return weightedIndex$default(a, 0.0F, 2, (Object)null);
    }

    public static final Object pickWeighted(List<? extends WeightedItem> a, float total) {
        if (Float.isNaN(total)) {
            total = 0;
            int i = 0;

            for(int i_limit = a.size(); i < i_limit; ++i) {
                WeightedItem item = a.get(i);
                total += item.weight;
            }
        }

        float r = (float)(total * Math.random());
        int i_limit = a.size();
        String log = "";

        for(int i = 0; i < i_limit; ++i) {
            WeightedItem probabilityCode = a.get(i);
            r -= probabilityCode.weight;
            log = log + i + ", probabilityCode=" + probabilityCode + ", r=" + r + "\n";
            if (r <= 0) {
                // The chosen item's supplier is run and its result returned, not the item itself.
                return probabilityCode.code.run();
            }
        }

        // Thrown when r stays above zero after all items, e.g. for an empty list or a passed total
        // larger than the weight sum; the step log is included in the message.
        throw new IllegalThreadStateException("sum=" + total + ", r=" + r + ", a.size()=" + a.size() + ", log...\n" + log);
    }

    public static Object pickWeighted$default(List a, float total, int mask, Object marker) {
        if ((mask & 2) != 0) {
            total = Float.NaN;
        }

        return pickWeighted(a, total);
    }

    public static final Object pickWeightedUnseeded(List<? extends WeightedItem> a) {
        return pickWeighted$default(a, 0.0F, 2, (Object)null);
    }

    private RandomUtil() {
    }

    /**
     * Shared instance used by the static helpers that call instance methods.
     */
    public static final RandomUtil INSTANCE = new RandomUtil();
}
