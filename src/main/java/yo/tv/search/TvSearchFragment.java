package yo.tv.search;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.leanback.app.SearchFragment;

import yo.app.R;

/**
 * The Leanback search screen, with its search bar's parts open to a subclass that places views
 * beside them.
 */
public class TvSearchFragment extends SearchFragment {
    /**
     * Hears the query as it is typed or submitted and gives the rows of results.
     */
    public interface SearchQueryListener extends SearchFragment.SearchResultProvider {
    }

    public void setSearchQueryListener(SearchQueryListener listener) {
        setSearchResultProvider(listener);
    }

    /**
     * The search key starts voice input, as the speech orb does.
     */
    public void startSearch() {
        startRecognition();
    }

    public View getSpeechOrbView() {
        return getView().findViewById(R.id.lb_search_bar_speech_orb);
    }

    public View getSearchBarItemsView() {
        return getView().findViewById(R.id.lb_search_bar_items);
    }

    public View getSearchTextEditor() {
        return getView().findViewById(R.id.lb_search_text_editor);
    }

    public RelativeLayout getSearchBarLayout() {
        return (RelativeLayout) getView().findViewById(R.id.lb_search_bar);
    }
}
