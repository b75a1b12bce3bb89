/*
 * Renders each leanback Row as one inflated item whose label shows the name of the row's header
 * item, with no header view and no default select effect. A click on the row view goes to the
 * holder's OnItemViewClickedListener, passing the header item as the item. Focus on the row sets
 * the label's selected state. In initializeRowViewHolder each holder gets an ActionClickListener,
 * an ItemBridgeAdapter subclass whose onBind sends clicks on bound child views to the same
 * listener. That adapter is cleared on unbind.
 */
package yo.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.Row;

import yo.app.R;

/**
 * Presenter for a location search result row.
 */
public class LocationSearchResultPresenter extends RowPresenter {
	
	public LocationSearchResultPresenter () {
		// A null header presenter means no header view is created for these rows.
		setHeaderPresenter(null);
	}

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup container) {
        Context context = container.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root view's layout_* attributes are not turned into
        // LayoutParams here.
        View view = inflater.inflate(R.layout.location_search_result_item, null);
        return new LocationSearchResultViewHolder(view, this);
    }

    @Override
    public final boolean isUsingDefaultSelectEffect() {
        // Returning false stops RowPresenter from applying its default select dimming;
        // onSelectLevelChanged is empty as well, so selection level has no visual effect.
        return false;
    }

    @Override
    protected void onBindRowViewHolder (RowPresenter.ViewHolder vh, Object item) {
        super.onBindRowViewHolder(vh, item);

	    // item must be a Row with a header item, or the cast or getName fails.
	    Row row = (Row) item;
	    ((LocationSearchResultViewHolder)vh).labelView.setText(row.getHeaderItem().getName());
        // The click listener is looked up when the click happens, so a listener set after binding
        // still receives clicks.
        vh.view.setOnClickListener(v -> {
            if (vh.getOnItemViewClickedListener() != null) {
                // The header item is passed as the clicked item, and the row holder serves as both
                // the item view holder and the row view holder.
                vh.getOnItemViewClickedListener().onItemClicked(vh, row.getHeaderItem(), vh, row);
            }
	    });

        // The label's selected state follows the focus of the whole row view.
        vh.view.setOnFocusChangeListener((v, hasFocus) -> {
        	((LocationSearchResultViewHolder)vh).labelView.setSelected(hasFocus);
	    });

    }

    @Override
    protected void onSelectLevelChanged (RowPresenter.ViewHolder viewHolder) {
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder viewHolder) {
        super.initializeRowViewHolder(viewHolder);
        LocationSearchResultViewHolder vh = ((LocationSearchResultViewHolder)viewHolder);

        // Created once per holder, not per bind; onUnbindRowViewHolder clears it but keeps the
        // instance.
        vh.actionHolder = new ActionClickListener(vh);
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder viewHolder) {
        LocationSearchResultViewHolder vh = ((LocationSearchResultViewHolder)viewHolder);
        // The action adapter created in initializeRowViewHolder() is released here before the superclass unbinds.
        vh.actionHolder.clear();

	    super.onUnbindRowViewHolder(viewHolder);
    }

    @Override
    public void freeze(RowPresenter.ViewHolder viewHolder, boolean value) {
    }

    public static class LocationSearchResultViewHolder extends RowPresenter.ViewHolder {
	    /**
	     * Kept for the holder's own use; nothing in this class reads it.
	     */
	    final LocationSearchResultPresenter presenter;
	    public LocationSearchResultTextView labelView;
        ItemBridgeAdapter actionHolder;


        public LocationSearchResultViewHolder(View view, LocationSearchResultPresenter _presenter) {
            super(view);
            labelView = (LocationSearchResultTextView)view.findViewById(R.id.location_label);
            this.presenter = _presenter;
	    }

	}

    /**
     * Inner class, so each instance also keeps a reference to the enclosing presenter.
     */
    class ActionClickListener extends ItemBridgeAdapter {
        LocationSearchResultViewHolder holder;

        ActionClickListener(LocationSearchResultViewHolder vh) {
            holder = vh;
        }

        private void onItemClick(ItemBridgeAdapter.ViewHolder vh, View v) {
            if (holder.getOnItemViewClickedListener() != null) {
                androidx.leanback.widget.BaseOnItemViewClickedListener l = holder.getOnItemViewClickedListener();
                Presenter.ViewHolder itemViewHolder = vh.getViewHolder();
                Object item = vh.getItem();
                // The child's view holder and item are reported together with the row holder and
                // its row, so the listener can tell which row the child belongs to.
                l.onItemClicked(itemViewHolder, item, holder, holder.getRow());
            }
        }

        @Override
        public void onAddPresenter(Presenter adapter, int position) {
        }

        @Override
        public void onBind(final ItemBridgeAdapter.ViewHolder vh) {
            // Checked at bind time: if no listener is set yet, this child gets no click listener
            // until it is bound again.
            if (holder.getOnItemViewClickedListener() != null) {
                vh.getViewHolder().view.setOnClickListener(v -> onItemClick(vh, v));
            }
        }

        @Override
        protected void onCreate(final ItemBridgeAdapter.ViewHolder vh) {
            // setTransitionGroup applies only to ViewGroups, so other item views are left
            // unchanged.
            if (! (vh.itemView instanceof ViewGroup)) return;

            // Marks the item view as one unit for transitions, so its children are not animated
            // separately.
            TransitionHelper.setTransitionGroup((ViewGroup) vh.itemView, true);

        }

        @Override
        public void onUnbind(ItemBridgeAdapter.ViewHolder vh) {


        }

        @Override
        public void onAttachedToWindow(ItemBridgeAdapter.ViewHolder vh) {
            // Keeps the child's activated state in step with the row holder each time the child is
            // attached.
            holder.syncActivatedStatus(vh.itemView);
        }
    }


}
