/*
 * Holds the outcome of a sign-in: a display name and an ID token, where only the token can be
 * replaced.
 */
package app.auth;

public final class SignInResult {
    private String displayName;
    private String idToken;

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getIdToken() {
        return this.idToken;
    }

    public final void setIdToken(String idToken) {
        this.idToken = idToken;
    }
}
