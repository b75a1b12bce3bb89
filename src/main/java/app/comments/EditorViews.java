package app.comments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import yo.app.R;
import yo.host.ui.location.organizer.view.EditTextWithBackListener;

final class EditorViews {
    public static final Companion Companion = new Companion();

    /**
     * Views are looked up under this root each time they are asked for; nothing is cached.
     */
    private final ViewGroup root;

    public EditorViews(ViewGroup root) {
        this.root = root;
    }

    public final View getButton() {
        View findViewById = this.root.findViewById(R.id.button);
        return findViewById;
    }

    public final View getDivider() {
        View findViewById = this.root.findViewById(R.id.divider);
        return findViewById;
    }

    public final EditTextWithBackListener getEdit() {
        View findViewById = this.root.findViewById(R.id.edit);
        // The cast fails unless R.id.edit is an EditTextWithBackListener in the inflated layout.
        return (EditTextWithBackListener) findViewById;
    }

    public final View getEditBackground() {
        View findViewById = this.root.findViewById(R.id.edit_background);
        return findViewById;
    }

    public final View getEditControl() {
        View findViewById = this.root.findViewById(R.id.edit_control);
        return findViewById;
    }

    public final View getProgress() {
        View findViewById = this.root.findViewById(R.id.progress);
        return findViewById;
    }

    public final TextView getTo() {
        View findViewById = this.root.findViewById(R.id.to);
        // R.id.to must be a TextView; a missing id returns null rather than throwing.
        return (TextView) findViewById;
    }

    /**
     * Has no members and a private constructor; only the single instance above exists.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
