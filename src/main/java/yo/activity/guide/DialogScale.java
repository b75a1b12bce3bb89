/*
 * Returns the dialog scale factor: 0.35 on phones and 1.5 × 0.35 = 0.525 on tablets.
 */
package yo.activity.guide;

import app.core.DeviceProfile;

public class DialogScale {
	public static float getScale() {
		float scale = DeviceProfile.isTablet ? 1.5f : 1f;
		scale *= 0.35f;
		return scale;
	}
}
