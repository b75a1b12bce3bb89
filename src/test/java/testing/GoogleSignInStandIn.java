package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google's sign-in (Play services' account chooser, which can't be had here): the sign-in
 * activity that the app started answers as Google's does, with the account the user picks and its server
 * auth code (here the account's address, which the stand-in comment server takes as the account).
 */
public final class GoogleSignInStandIn {
    private GoogleSignInStandIn() {
    }

    public static void pickAccount(Activity activity, String email) throws JSONException {
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        if (signIn == null || !signIn.getComponent().getClassName().endsWith(".SignInHubActivity")) {
            throw new IllegalStateException("no Google sign-in was started: " + signIn);
        }
        // the library's own reader of a stored account
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("id", email).put("email", email)
                .put("serverAuthCode", email).put("expirationTime", Long.MAX_VALUE / 1000).put("obfuscatedIdentifier", email)
                .put("grantedScopes", new org.json.JSONArray()).toString());
        Intent answer = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, answer);
    }
}
