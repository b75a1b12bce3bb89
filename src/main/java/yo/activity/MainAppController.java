package yo.activity;

import yo.app.AppController;
import yo.app.PermissionResultCallback;
import yo.host.nav.UnlockNavigator;

/**
 * The app controller of the main screen: permissions are asked through the fragment.
 */
public class MainAppController extends AppController {
    private static final int REQUEST_PERMISSIONS = 4;
    private final MainFragment mainFragment;

    public MainAppController(MainFragment fragment) {
        super(fragment.getActivity(), "app");
        this.fragment = fragment;
        this.mainFragment = fragment;
    }

    @Override
    public void requestPermissions(String[] permissions, PermissionResultCallback callback) {
        mainFragment.getPermissionManager().requestPermissionsWithCallback(REQUEST_PERMISSIONS, permissions, callback);
    }

    @Override
    protected void onAppReady() {
    }

    @Override
    public void setLaunchMode(int mode) {
        UnlockNavigator.openStoreListing(mainFragment.getActivity());
    }

    @Override
    public void requestGeoPermissions(PermissionResultCallback callback) {
        mainFragment.requestStoragePermission(callback);
    }
}
