package yo.host.ui.landscape.cardimage.target;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

/**
 * Where a thumbnail loader puts a landscape image: it shows the loading state, a placeholder, or
 * the image that a Picasso request brings.
 */
public interface LoadTarget {
    void showLoading();

    void setPlaceholder(int resId);

    void load(RequestCreator request, Callback callback);
}
