/*
 * Holds one process-wide set of service credentials in static fields, written by setCredentials
 * and read by the session when it requests a token. The getters return null until setCredentials
 * has run.
 */
package app.rallelix.settings;

import kotlin.jvm.internal.Intrinsics;

public final class RallelixCredentials {
    public static final RallelixCredentials INSTANCE = new RallelixCredentials();
    private static String baseUrl;
    private static String login;
    private static String password;

    private RallelixCredentials() {
    }

    public final String getLogin() {
        return login;
    }


    public final String getPassword() {
        return password;
    }


    /**
     * Initialize with application-specific credentials.
     * The current implementation is not thread-safe
     */
    public final void setCredentials(String baseUrl, String login, String password) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Intrinsics.checkNotNullParameter(login, "login");
        Intrinsics.checkNotNullParameter(password, "password");
       // The null checks run first, so a null argument throws before any stored value is replaced.
       RallelixCredentials.baseUrl = baseUrl;
       RallelixCredentials.login = login;
       RallelixCredentials.password = password;
    }

}
