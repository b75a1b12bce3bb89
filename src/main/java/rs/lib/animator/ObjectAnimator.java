package rs.lib.animator;

/**
 * A float property animator made the android.animation way.
 */
public final class ObjectAnimator extends PropertyAnimator {
    public static final Companion Companion = new Companion();

    private ObjectAnimator(Object target, String propertyName) {
        super(target, propertyName, null);
    }

    public static ObjectAnimator ofFloat(Object target, String propertyName) {
        return new ObjectAnimator(target, propertyName);
    }

    public static final class Companion {
        private Companion() {
        }

        public ObjectAnimator create(Object target, String propertyName) {
            return ofFloat(target, propertyName);
        }
    }
}
