/*
 * Runs Google sign-in in three stages. getSignInIntent builds an intent asking for e-mail, profile
 * and a server auth code; the caller launches it and passes the returned intent to
 * getSignInResultFromIntent, which puts the auth code into a SignInResult; resolveToken then
 * exchanges that code for an access token over GoogleWebClient. The activity is held weakly, so
 * the methods that need it throw IllegalStateException once it is gone.
 */
package app.comments;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

import app.core.DebugLog;
import app.auth.SignInProvider;
import app.auth.SignInResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import yo.comments.google.auth.GoogleWebClient;

import yo.comments.google.api.model.TokenResponse;

/**
 * Google sign-in provider.
 */
public final class GoogleSignInHelper implements SignInProvider {
    public static final Companion Companion = new Companion();

    /**
     * Weak so the helper does not keep the activity alive; get() returns null after it has been
     * collected.
     */
    private final WeakReference<Activity> activityRef;

    public GoogleSignInHelper(Activity act) {
        activityRef = new WeakReference<>(act);
    }

    /**
     * Stage II - user is granted the account, give back authorization code.
     */
    private final String extractAuthCode(Task<GoogleSignInAccount> task) {
        // Stays null when the task gives no account or fails with ApiException, so callers must
        // handle a null code.
        String result = null;

        DebugLog.logTagged("GoogleSignInClient", "convertSignInResult");
        try {
            // getResult rethrows a task failure of type ApiException as that exception, which is
            // logged with its status code below.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account != null) {
                result = account.getServerAuthCode();
            }
        } catch (ApiException e) {
            DebugLog.logTagged("GoogleSignInClient", "handleSignInResult:failed code=" + e.getStatusCode());
        }
        return result;
    }

    @Override
    public void addSignInListener(Function0<Unit> listener) {
        // Despite its name, this signs the current Google account out and calls listener once
        // sign-out completes, whatever its outcome.
        DebugLog.logTagged("GoogleSignInClient", "signOut");

        Object activity = activityRef.get();
        if (activity == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // Uses the default sign-in options, not the server-auth-code options built in
        // getSignInIntent.
        GoogleSignInClient signInClient = GoogleSignIn.getClient((Activity) activity, GoogleSignInOptions.DEFAULT_SIGN_IN);
        signInClient.signOut().addOnCompleteListener(new SignOutListener(listener));
    }

    /**
     * Stage III. Given authorization code, ask Google to give back key.
     */
    @Override
    public String resolveToken(String authCode) {
        DebugLog.logTagged("GoogleSignInClient", "requestAccessToken");


        GoogleWebClient gc = new GoogleWebClient();

        TokenResponse tokenResponse;
        try {
            // The client id must be the one the auth code was requested for in getSignInIntent.
            // IOException is wrapped as unchecked so the override needs no throws clause.
            tokenResponse = gc.requestToken("YOUR_GOOGLE_OAUTH_CLIENT_ID", "YOUR_GOOGLE_OAUTH_CLIENT_SECRET", authCode);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // A null response yields a null token rather than an exception.
        return tokenResponse != null ? tokenResponse.getAccessToken() : null;
    }

    /**
     * Stage I. Builds the sign-in intent that requests e-mail, profile and a server auth code
     * for our client id.
     */
    @Override
    public Intent getSignInIntent() {
        GoogleSignInOptions defaultGso = GoogleSignInOptions.DEFAULT_SIGN_IN;
        // requestServerAuthCode makes the returned account carry a one-time code that resolveToken
        // later exchanges for a token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder().requestEmail().requestProfile().requestServerAuthCode("YOUR_GOOGLE_OAUTH_CLIENT_ID").build();

        Object activity = activityRef.get();
        if (activity == null) {
            throw new IllegalStateException("Required value was null.");
        }

        GoogleSignInClient signInClient = GoogleSignIn.getClient((Activity) activity, gso);
        Intent signInIntent = signInClient.getSignInIntent();

        return signInIntent;
    }

    @Override
    public SignInResult getSignInResultFromIntent(Intent intent) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
        SignInResult signInResult = new SignInResult();
        String authCode = extractAuthCode(task);
        // The auth code, possibly null, is stored in the idToken field.
        signInResult.setIdToken(authCode);
        return signInResult;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
