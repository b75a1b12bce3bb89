/*
 * A Task2 subclass that also carries a Host reference, which stays null until setHost is called.
 */
package controller;

import rs.lib.mp.task.Task2;

public abstract class ControllerState extends Task2 {
    private Host host;

    public final Host getHost() {
        return this.host;
    }

    public final void setHost(Host host) {
        this.host = host;
    }
}
