/*
 * Holds per-level tuning factors for the football game. setLevel restores the defaults first, then
 * applies overrides: levels 3 and 4 add on cumulatively, and levels 1, 2 and 5 to 8 get exact
 * tweaks.
 */
package yo.app.football;

public class Difficulty {
	public float randomness;
	public float maxSpeed;
	public float baseSpeed;
	private int level = -1;
	public float spawnRate;
	public float ballSize;
	public float ballSpeed;
	public float shoeSpeed;
	public float timeLimit = Float.NaN;

	public Difficulty() {
		setLevel(1);
	}
	
	public int getLevel() {
		return level;
	}

	/**
	 * For example, at level 6 the >=3 and >=4 blocks set shoeSpeed 2 and spawnRate 2, and then the
	 * level-6 block puts them back to 1 and 0.25 with timeLimit 0.5. Levels above 8 keep only the
	 * >=3 and >=4 changes.
	 */
	public void setLevel(int level) {
		this.level = level;
		baseSpeed = 1;
		spawnRate = 0.25f;
		ballSpeed = 1;
		ballSize = 1;
		shoeSpeed = 1;
		randomness = 0.2f;
		maxSpeed = 1.2f;
		timeLimit = 1;
		
		if (level == 1) {
			ballSpeed = 0.5f;
			ballSize = 0.9f;
			randomness = 0;
		}
		
		else if (level == 2) {
			shoeSpeed = 1;
			randomness = 0.2f;
		}
		
		if (level >= 3) {
			shoeSpeed = 2;
			randomness = 0.2f;
		}
		
		if (level >= 4) {
			ballSpeed = 1;
			ballSize = 1.2f;
			spawnRate = 2f;
		}
		
		if (level == 5) {
			timeLimit = 2;
		}
		
		if (level == 6) {
			spawnRate = 0.25f;
			ballSpeed = 1;
			ballSize = 1;
			shoeSpeed = 1;
			timeLimit = 0.5f;
		}
		
		if (level == 7) {
			ballSpeed = 0.5f;
			ballSize = 0.75f;
			spawnRate = 2f;
			timeLimit = 1;
		}
		
		if (level == 8) {
			ballSpeed = 0.5f;
			ballSize = 1.5f;
			spawnRate = 2f;
			randomness = 0.4f;
		}
		
	}
}
