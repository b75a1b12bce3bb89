/*
 * Reports network connectivity changes for the app. On first access, the object registers for
 * system connectivity events and re-broadcasts each one, with no payload, through
 * connectivityChangedSignal. Listeners learn the new state by calling isConnected, which queries
 * ConnectivityManager each time. Registration reads AppContext.context, so that context must be
 * set before the object is first touched.
 */
package rs.lib.mp.download

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Build
import rs.lib.mp.AppContext
import rs.lib.mp.Log2
import rs.lib.mp.PlatformUtils
import app.event.Signal

object NetworkMonitor {
    /**
     * Java callers reach the singleton through this field or through getInstance, and both return
     * the object itself.
     */
    @JvmField
    val instance: NetworkMonitor = this

    val connectivityChangedSignal = Signal<Any>()

    @JvmStatic
    fun getInstance(): NetworkMonitor = this

    /**
     * Only the last branch of registerCallbacks registers this receiver. It dispatches directly
     * instead of posting through the shared factory.
     */
    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "android.net.conn.CONNECTIVITY_CHANGE") {
                connectivityChangedSignal.dispatchNull()
            }
        }
    }

    /**
     * Object initialization runs once per process, so callbacks are registered only once.
     */
    init {
        registerCallbacks()
    }

    @SuppressLint("MissingPermission")
    private fun registerCallbacks() {
        val context = AppContext.context
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var connectivityCallback = ConnectivityCallback()
            // The request matches the four transports that isConnected counts as connected.
            val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .build()
            connectivityManager.registerNetworkCallback(request, connectivityCallback)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(ConnectivityCallback())
        } else {
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            context.registerReceiver(connectivityReceiver, filter)
        }
    }

    /**
     * The renamed JVM getter keeps this property from clashing with the isConnected() function,
     * which would otherwise have the same JVM signature.
     */
    @get:JvmName("isConnectedValue")
    val isConnected: Boolean
        get() = isConnected()

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    fun isConnected(): Boolean {
        val context = AppContext.context
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From Q onward, the check reads the active network's capabilities. When there is no
        // active network or its capabilities are unknown, the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (networkCapabilities != null) {
                return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            }
            return false
        }


        // Older versions use the deprecated NetworkInfo, count a missing active network as
        // disconnected, and log every check.
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        val classic = activeNetwork?.isConnected ?: false
        Log2.info("isConnected, Classic=${classic}, activeNetwork=$activeNetwork")
        return classic
    }

    /**
     * Both callbacks hand the dispatch to the shared factory's post, so listeners do not run on
     * the ConnectivityManager callback thread.
     */
    class ConnectivityCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            PlatformUtils.getSharedFactory().post {
                connectivityChangedSignal.dispatchNull()
            }
        }

        override fun onLost(network: Network) {
            PlatformUtils.getSharedFactory().post {
                connectivityChangedSignal.dispatchNull()
            }
        }
    }
}
