package yo.lib.gl.stage.sky.clouds;

/**
 * One drifting layer of a cloud sheet: from the time it gives the texture coordinate offset that
 * the sheet's shader adds, in the constant vector's x and y.
 */
public class BitmapCloudLayer {
	private final float[] myConstantVector = new float[] {0, 0, 0, 0};
	private float myPixelPerSecondX;
	private float myPixelPerSecondY;
	private int myTextureWidth = 1;
	private int myTextureHeight = 1;
	private int myWidth;
	private int myHeight;

	/**
	 * @param pixelPerSecond horizontal drift, texture pixels per second
	 * @param speed vertical drift, texture pixels per second
	 */
	public void setPixelPerSecond(float pixelPerSecond, float speed) {
		myPixelPerSecondX = pixelPerSecond;
		myPixelPerSecondY = speed;
	}

	public void setSize(int width, int height) {
		myWidth = width;
		myHeight = height;
	}

	public void setTextureSize(int width, int height) {
		myTextureWidth = Math.max(1, width);
		myTextureHeight = Math.max(1, height);
	}

	/**
	 * The offset wraps at 1, a whole texture, since the texture repeats.
	 */
	public void updateConstantVector(long ms) {
		double seconds = ms / 1000.0;
		myConstantVector[0] = (float) ((seconds * myPixelPerSecondX / myTextureWidth) % 1.0);
		myConstantVector[1] = (float) ((seconds * myPixelPerSecondY / myTextureHeight) % 1.0);
	}

	public float[] getConstantVector() {
		return myConstantVector;
	}
}
