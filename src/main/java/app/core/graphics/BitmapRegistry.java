package app.core.graphics;

/**
 * The host's registry of shared bitmaps, made once at the host's start.
 */
public class BitmapRegistry {
}
