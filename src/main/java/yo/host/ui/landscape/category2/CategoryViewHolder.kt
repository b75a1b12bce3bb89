package yo.host.ui.landscape.category2

import android.view.View
import yo.host.ui.landscape.category.CategoryBaseViewHolder

/**
 * A category row that binds its own views from its item.
 */
abstract class CategoryViewHolder(itemView: View) : CategoryBaseViewHolder(itemView)
