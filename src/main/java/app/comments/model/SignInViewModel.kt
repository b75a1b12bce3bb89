/*
 * Runs a sign-in flow for a host UI that supplies callbacks. onSignIn gets an intent from
 * signInClient and passes it to signInLauncher with request code 111, and the host sends the
 * result back through onActivityResult. An ID token goes straight to tokenListener; otherwise the
 * result's displayName is exchanged for a token on a background thread, with loadingListener calls
 * before and after. onCleared sets every callback and the client to null so the UI is no longer
 * referenced.
 */
package app.comments.model

import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.ViewModel
import app.auth.SignInProvider
import app.log.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignInViewModel : ViewModel() {

    companion object {
        private const val TAG = "SignInViewModel"
    }

    /**
     * The host UI sets these callbacks. Each call site uses ?.invoke, so a callback left null just
     * skips that notification.
     */
    var loadingListener: ((Boolean) -> Unit)? = null
    var tokenListener: ((String?) -> Unit)? = null
    var signedOutListener: (() -> Unit)? = null
    var signInLauncher: ((Intent, Int) -> Unit)? = null // (intent: Intent, requestCode: Int) -> Unit
    var errorListener: ((String, Int) -> Unit)? = null
    var signInClient: SignInProvider? = null

    /**
     * Holds the coroutine started by requestAccessToken so that cancelJob can stop it. The
     * coroutine runs in GlobalScope, so it is not tied to this view model's lifecycle.
     */
    private var job: Job? = null

    //================ HANDLE ACTIVITY RESULT ============================
    private fun requestAccessToken(token: String) {
        Logger.instance.log(TAG,"requestAccessToken:")

        // A failure in the launched coroutine ends up here and does not crash the app. That
        // includes checkNotNull on a null signInClient and any exception from resolveToken. It
        // turns loading off and sends a null token.
        val handler: CoroutineContext = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                exception.printStackTrace()
                loadingListener?.invoke(false)
                tokenListener?.invoke(null)
            }
        }

        job = GlobalScope.launch(handler + Dispatchers.Main) {
            loadingListener?.invoke(true)

            val client = checkNotNull(signInClient)
            // The token exchange runs on the IO dispatcher, while the listener calls before and
            // after it run on Main.
            val access = withContext(Dispatchers.IO) {
                client.resolveToken(token)
            }

            loadingListener?.invoke(false)
            tokenListener?.invoke(access)
        }

    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        Logger.instance.log(TAG,"onActivityResult: resultCode=$resultCode")

        // Returns true for request code 111 even when data is null, to show that the result was
        // consumed. Any other code returns false.
        if (requestCode == 111) {
            if (data != null) {
                val signInResult = checkNotNull(signInClient).getSignInResultFromIntent(data)
                val idToken = signInResult?.idToken
                Logger.instance.log(TAG,"onActivityResult: received idToken ${idToken != null}")
                if (idToken != null) {
                    tokenListener?.invoke(idToken)
                } else {
                    // When there is no ID token, displayName is used as a code to exchange for an
                    // access token. If that is also null, a long error toast is reported.
                    val code = signInResult?.displayName
                    if (code != null) {
                        requestAccessToken(code)
                    } else {
                        errorListener?.invoke("Sign In Error!", Toast.LENGTH_LONG)
                    }
                }
            }
            return true
        }

        return false
    }

    //=================== SIGN IN / SIGN OUT ==================================
    fun onSignIn() {
        Logger.instance.log(TAG,"onSignIn:")

        val signInIntent = checkNotNull(signInClient).getSignInIntent()
        signInLauncher?.invoke(signInIntent, 111)
    }

    fun onSignOut() {
        Logger.instance.log(TAG,"onSignOut:")

        loadingListener?.invoke(true)
        signInClient?.addSignInListener {
            loadingListener?.invoke(false)
            signedOutListener?.invoke()
        }
    }

    fun cancelJob() {
        job?.cancel()
        job = null
    }

    override fun onCleared() {
        signInLauncher = null
        loadingListener = null
        tokenListener = null
        signedOutListener = null
        errorListener = null
        signInClient = null
    }
}
