/*
 * Exposes a host's width and height, and reports whether a given id is enabled.
 */
package controller;

public interface Host {
    int getHeight();

    int getWidth();

    boolean isEnabled(int id);
}
