package yo.tv;

import kotlin.jvm.functions.Function0;

import yo.app.AppController;

/**
 * Callback posted to the app's thread controller that closes the host screen (its activity); always
 * returns null.
 */
public final class HostCloseAction implements Function0 {
    public final AppController appController;

    public HostCloseAction(AppController appController) {
        this.appController = appController;
    }

    @Override
    public final Object invoke() {
        appController.getFragment().getActivity().finish();
        return null;
    }
}
