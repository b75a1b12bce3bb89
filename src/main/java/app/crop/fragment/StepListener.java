/*
 * Callback contract reporting a changed step number and when the flow finishes.
 */
package app.crop.fragment;

public interface StepListener {
    void onStepChanged(int step);

    void onFinish();
}
