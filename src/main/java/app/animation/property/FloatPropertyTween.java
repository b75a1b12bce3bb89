/*
 * Tweens one float property of a target object by reflection: the constructor seeds the start from
 * the property's current value through the inherited getter, and each animated fraction writes a
 * linear blend of start and end through the inherited setter.
 */
package app.animation.property;

import java.lang.reflect.InvocationTargetException;

import app.core.DebugLog;

public class FloatPropertyTween extends PropertyHolder {

    private float start = 0, end = 1;

    public FloatPropertyTween(Object target, String propertyName) {
        super(target, propertyName, Float.class);
        try {
            // If no getter was found, start stays 0.
            if (this.getter != null) this.setStart((Float) this.getter.invoke(this.target));
        } catch (IllegalAccessException e) {
            DebugLog.logThrowable(e);
        } catch (InvocationTargetException e) {
            DebugLog.logThrowable(e);
        }
    }

    @Override
    protected void applyFraction(float fraction) {
        // Linear blend: start 10, end 30 and fraction 0.25 give 10 + 20 * 0.25 = 15; a fraction
        // outside 0..1 extrapolates past the ends.
        float value = this.start + (this.end - this.start) * fraction;
        this.argArray[0] = value;
        try {
            this.setter.invoke(this.target, this.argArray);
        } catch (IllegalAccessException e) {
            DebugLog.logThrowable(e);
        } catch (InvocationTargetException e) {
            DebugLog.logThrowable(e);
        }
    }

    public void setEnd(float end) {
        if (this.end == end) return;
        this.end = end;
    }

    public void setStart(float start) {
        if (this.start == start) return;
        this.start = start;
    }
}
