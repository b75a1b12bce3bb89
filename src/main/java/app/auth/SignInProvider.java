/*
 * Defines sign-in support: an Intent to start sign-in, completion listeners, parsing the returned
 * Intent, and token resolution.
 */
package app.auth;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface SignInProvider {
    Intent getSignInIntent();

    void addSignInListener(Function0<Unit> listener);

    SignInResult getSignInResultFromIntent(Intent data);

    String resolveToken(String token);
}
