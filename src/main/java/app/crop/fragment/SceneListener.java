/*
 * Callback contract for reporting which numbered scene was selected.
 */
package app.crop.fragment;

public interface SceneListener {
    void onSceneSelected(int sceneId);
}
