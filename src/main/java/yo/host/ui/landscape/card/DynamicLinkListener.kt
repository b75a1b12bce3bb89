package yo.host.ui.landscape.card

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.ShortDynamicLink
import kotlinx.coroutines.channels.Channel

// Signals the channel once the short dynamic link task has completed
internal class DynamicLinkListener(private val channel: Channel<Unit>) : OnCompleteListener<ShortDynamicLink> {
    /**
     * The task result is not passed on; the receiver must read it from the task itself.
     */
    override fun onComplete(task: Task<ShortDynamicLink>) {
        channel.trySend(Unit)
    }
}
