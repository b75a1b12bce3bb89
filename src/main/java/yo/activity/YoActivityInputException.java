package yo.activity;

/**
 * An intent the app was started with that can not be read, for example a content uri that can not
 * be opened.
 */
public class YoActivityInputException extends Exception {
    public YoActivityInputException(String message) {
        super(message);
    }
}
