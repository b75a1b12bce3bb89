package yo.activity.guide;

import yo.activity.MainFragment;

/**
 * What a guide runs in: the main screen's fragment, and the controller that forgets a guide once it
 * finishes.
 */
public interface GuideHost {
    MainFragment getFragment();

    void removeGuide(Guide guide);

    /**
     * A place on the screen a guide points at.
     */
    interface Target {
        void showTarget();

        /**
         * What a guide does at its target.
         */
        interface Action {
            void perform();
        }
    }
}
