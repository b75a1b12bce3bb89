package com.android.deskclock;

import yo.alarm.lib.HostLoader;

/**
 * The alarm clock's start-up receiver settings: how it starts the host's load.
 */
public class AlarmInitReceiver {
    public static HostLoader hostLoader;
}
