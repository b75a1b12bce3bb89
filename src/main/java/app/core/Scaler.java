/*
 * Maps values between a scaled and an unscaled form: scaleX multiplies by offset over a maximum,
 * scaleY pulls a value toward target by a share set by offset, and the unscale methods invert
 * them. setupCurve derives offset and target from one point and two maxima; setOffset and
 * setOffsetFromIndex set offset directly. Each method checks its enable switch, then fixedScale,
 * then a NaN offset before applying its formula.
 */
package app.core;

import app.event.Signal;

public class Scaler {

    private float offset = 0.0f;
    private float fixedScale = Float.NaN;
    private float target = 0.0f;
    private float length = 0.0f;
    private boolean scaleEnabled = true;
    private boolean clampEnabled = true;
    public Signal history = new Signal();

    public void reset() {
    }
    public float getLength() {
        return length;
    }
    public void setOffset(float value) {
        offset = value;
    }
    public float unscaleX(float value, float maxValue) {
        if(!scaleEnabled)return value;
        if(!Float.isNaN(fixedScale))return value/fixedScale;
        if(Float.isNaN(offset))return value;
        // Inverse of scaleX: with maxValue 100 and offset 50, 25 maps back to 50.
        return maxValue * value/offset;
    }
    public float unscaleY(float value, float maxValue) {
        if(!clampEnabled)return value;
        if(!Float.isNaN(fixedScale))return value/fixedScale;
        if(Float.isNaN(offset))return value;
        float k = (maxValue - offset)/maxValue;
        // Inverts scaleY, which computes (1 - k) * value + k * target; with maxValue 10, offset 5
        // and target 4, k is 0.5 and 3 maps back to 2.
        float tg = (value - k * target) / (1 - k);
        return tg;
    }
    public float solveOffset(float length) {
        float of = offset/(1-length/target);
        return of;
    }
    public void setupCurve(float x, float y, float maxX, float maxY) {
        float offset = y * maxY * (maxX - x)/(maxY * maxX - x * y);
        Scaler scaler = new Scaler();
        this.target = x * y/(y - offset);
        this.offset = offset;
    }
    public float scaleX(float value, float maxValue) {
        if(!scaleEnabled)return value;
        if(!Float.isNaN(fixedScale))return value*fixedScale;
        if(Float.isNaN(offset))return value;
        return value * offset/maxValue;
    }
    public float scaleY(float value, float maxValue) {
        if(!clampEnabled)return value;
        if(!Float.isNaN(fixedScale))return value*fixedScale;
        if(maxValue == 0)return value;
        if(Float.isNaN(offset))return value;
        float tg = target;
        // With maxValue 10, offset 5 and target 4, the value 2 becomes 3.
        return (float) (value + (tg-value) * (maxValue - offset)/maxValue);
    }
    public float getScaleFactor(float value) {
        if(!Float.isNaN(fixedScale))return fixedScale;
        // Falls back to 1 when length or value is zero, avoiding a division by zero.
        if(length == 0 || value == 0)return 1;
        return length/value;
    }
    public void setOffsetFromIndex(int index, int itemCount, float panelWidth) {
        float offset = index * panelWidth/itemCount;
        this.setOffset(offset);
    }
    public void setLength(float value) {
        length = value;
    }
    public void setScaleEnabled(boolean value) {
        scaleEnabled = value;
    }
    public void setClampEnabled(boolean value) {
        clampEnabled = value;
    }
}
