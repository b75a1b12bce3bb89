/*
 * Loads landscape thumbnails into plain ImageViews by wrapping each view in a target that the base
 * loader drives. The target shows placeholderRes or a given resource, or passes a Picasso request
 * into the view; the animation flag is read when that request is issued.
 */
package yo.host.ui.landscape.cardimage.loader;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import yo.host.ui.landscape.cardimage.AbstractThumbnailLoader;
import yo.host.ui.landscape.cardimage.target.LoadTarget;
import yo.host.ui.landscape.category2.LandscapeViewItem;

/**
 * Loads landscape thumbnails into image views of the organizer's lists.
 */
public class ThumbnailLoader extends AbstractThumbnailLoader {
    public ThumbnailLoader(Context context) {
        super(context);
    }

    /**
     * Read in load(), so a change affects requests issued later, not ones already passed to
     * Picasso.
     */
    private boolean animationEnabled = true;

    /** Off: loaded thumbnails appear without Picasso's fade-in. */
    public final void setAnimationEnabled(boolean enabled) { animationEnabled = enabled; }

    public final void loadThumbnail(int position, LandscapeViewItem item, ImageView view) {
        // A fresh target per call; the loader itself keeps no reference to the view.
        loadThumbnail(position, item, new ImageViewTarget(view));
    }

    private final class ImageViewTarget implements LoadTarget {
        private final ImageView view;

        ImageViewTarget(ImageView view) {
            this.view = view;
        }

        @Override
        public void showLoading() {
            view.setImageResource(placeholderRes);
        }

        @Override
        public void setPlaceholder(int resId) {
            view.setImageResource(resId);
        }

        @Override
        public void load(RequestCreator request, Callback callback) {
            if (!animationEnabled) request.noFade();
            // Picasso reports success or error to the given callback once loading ends.
            request.into(view, callback);
        }
    }
}
