package app.comments

import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

/**
 * The comment list: one expandable group per top-level comment. Its ids are stable, because the
 * landscape card shows it in a list whose adapters share one stable-id space.
 */
class CommentsAdapter : GroupAdapter<GroupieViewHolder>() {
    init {
        setHasStableIds(true)
    }
}
