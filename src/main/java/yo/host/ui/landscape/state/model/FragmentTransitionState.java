/*
 * Value object that pairs an id with a Bundle of arguments; equality and hashing both use the two
 * fields.
 */
package yo.host.ui.landscape.state.model;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public final class FragmentTransitionState {
    private Bundle args;
    private int id;

    public final Bundle getArgs() {
        return this.args;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FragmentTransitionState)) return false;
        FragmentTransitionState state = (FragmentTransitionState) other;
        if (this.id != state.id) return false;
        // Bundle does not override equals, so args match only when both are null or are the same
        // instance.
        if (!Intrinsics.areEqual(this.args, state.args)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Example: id 3 with null args hashes to 93.
        int result = this.id * 31;
        Bundle bundle = this.args;
        return result + (bundle != null ? bundle.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "FragmentTransitionState(id=" + this.id + ", args=" + this.args + ")";
    }
}
