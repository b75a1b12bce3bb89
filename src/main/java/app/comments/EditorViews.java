/*
 * Gives typed access to the views of a comment editor layout under one root. Each getter runs
 * findViewById again on every call, with nothing cached, and returns null when the id is not found
 * under the root. Companion has only a private constructor and no members.
 */
package app.comments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import yo.app.R;
import yo.host.ui.location.organizer.view.EditTextWithBackListener;

final class EditorViews {
    public static final Companion Companion = new Companion();

    private final ViewGroup root;

    public EditorViews(ViewGroup root) {
        this.root = root;
    }

    public final View getButton() {
        return this.root.findViewById(R.id.button);
    }

    public final View getDivider() {
        return this.root.findViewById(R.id.divider);
    }

    public final EditTextWithBackListener getEdit() {
        // The cast throws ClassCastException if the view with this id is of another type.
        return (EditTextWithBackListener) this.root.findViewById(R.id.edit);
    }

    public final View getEditBackground() {
        return this.root.findViewById(R.id.edit_background);
    }

    public final View getEditControl() {
        return this.root.findViewById(R.id.edit_control);
    }

    public final View getProgress() {
        return this.root.findViewById(R.id.progress);
    }

    public final TextView getTo() {
        return (TextView) this.root.findViewById(R.id.to);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
