/*
 * A shared task whose run method does nothing at all.
 */
package yo.host.ui.weather;

final class EmptyRunnable implements Runnable {
    public static final EmptyRunnable INSTANCE = new EmptyRunnable();

    @Override
    public final void run() {
    }
}
