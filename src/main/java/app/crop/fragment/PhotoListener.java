package app.crop.fragment;

/**
 * Collects what the editor reports back to the screen that started it.
 */
public interface PhotoListener {
    void setResult(String key, boolean value);
}
