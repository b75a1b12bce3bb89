/*
 * Animates one named property of a target through reflection. At start, the getter's value becomes
 * the origin, and on each frame the setter receives the value interpolated from that origin toward
 * the stored target value. Without an evaluator the property is a float blended linearly; with
 * one, the origin is read as an int and the evaluator blends it toward the int target. Target
 * values are only stored, never read from the object, and stay 0 until set.
 */
package rs.lib.animator;

import java.lang.reflect.Method;

/**
 * Animates a property of an object, read and written through its getter and setter (getX/setX
 * for "x"), from its value at start to the target value. A color evaluator makes it an int
 * color property.
 */
public class PropertyAnimator extends Animator {
    private Object target;
    private final String propertyName;
    private final ColorEvaluator evaluator;
    private float fromFloat;
    private float toFloat;
    private int fromInt;
    private int toInt;

    protected PropertyAnimator(Object target, String propertyName, ColorEvaluator evaluator) {
        this.target = target;
        this.propertyName = propertyName;
        this.evaluator = evaluator;
    }

    public static PropertyAnimator create(Object target, String propertyName) {
        return new PropertyAnimator(target, propertyName, null);
    }

    public static PropertyAnimator ofObject(Object target, String propertyName, ColorEvaluator evaluator) {
        return new PropertyAnimator(target, propertyName, evaluator);
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public void setTargetValue(float value) {
        this.toFloat = value;
    }

    /**
     * Android's form: with one value, that is the end value.
     */
    public void setFloatValues(float... values) {
        // Only the last value counts; an empty array throws here.
        setTargetValue(values[values.length - 1]);
    }

    public void setIntValue(int value) {
        this.toInt = value;
    }

    private String accessor(String prefix) {
        // Capitalises only the first character, so "alpha" gives getAlpha and setAlpha; an empty
        // name throws here.
        return prefix + Character.toUpperCase(this.propertyName.charAt(0)) + this.propertyName.substring(1);
    }

    private Method find(String name, int arity) {
        // Takes the first public method with that name and parameter count in the order getMethods
        // returns them. If none matches, the result is an IllegalStateException.
        for (Method m : this.target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == arity) return m;
        }
        throw new IllegalStateException("No " + name + " in " + this.target.getClass().getName());
    }

    @Override
    protected void doStart() {
        try {
            Object value = find(accessor("get"), 0).invoke(this.target);
            // Any Number result is accepted; a getter returning something else throws
            // ClassCastException.
            if (this.evaluator != null) this.fromInt = ((Number) value).intValue();
            else this.fromFloat = ((Number) value).floatValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void apply(float fraction) {
        try {
            // The setter is looked up on every frame against the current target, so after
            // setTarget the new object is the one written.
            Method setter = find(accessor("set"), 1);
            if (this.evaluator != null) {
                setter.invoke(this.target, this.evaluator.evaluate(fraction, this.fromInt, this.toInt));
            } else {
                // For example, origin 10, target 30 and fraction 0.25 give 15, which is boxed as a
                // Float for the reflective call.
                setter.invoke(this.target, this.fromFloat + (this.toFloat - this.fromFloat) * fraction);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
