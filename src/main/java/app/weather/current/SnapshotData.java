package app.weather.current;

import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.RsError;

/**
 * The observed weather kept aside while a forecast interval is shown in its place: its record kind
 * ("current"), its content as weather JSON, and the state and error of its record.
 */
public final class SnapshotData implements Cloneable {
    public String type;
    public JsonObject content;
    public boolean recordComplete;
    public boolean expired;
    /**
     * The error of the observed weather's last load, null when it loaded.
     */
    public RsError error;
    /**
     * Update time of the observed weather, 0 when unknown.
     */
    public long timestamp;

    public JsonObject getData() {
        return content;
    }

    public long getTime() {
        return timestamp;
    }

    public void clear() {
        type = null;
        content = null;
        recordComplete = false;
        expired = false;
        error = null;
        timestamp = 0L;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
