package yo.activity.guide;

/**
 * A guide step that does all its work in onBegin() once it starts.
 */
public abstract class SimpleGuideStep extends GuideStep {
    public SimpleGuideStep(GuideHost host) {
        super(host);
    }

    @Override
    protected abstract void onBegin();
}
