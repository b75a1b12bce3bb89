package yo.lib.gl.town.man;

import yo.lib.gl.town.creature.CreatureContext;

/**
 * Makes the men of a street by type: 1 anyone, 3 a grown-up, 4 a schoolchild, 5 a bear in town,
 * 6 a grown-up who sits down.
 */
public class ClassicManFactory {
	public static final int ANYONE = 1;
	public static final int SCHOOLMATE = 4;
	public static final int BEAR = 5;

	private CreatureContext myContext;

	public ClassicManFactory(CreatureContext context) {
		myContext = context;
	}

	public static boolean isOfType(Man man, int type) {
		return man.type == type;
	}

	/**
	 * A man of the named kind ("gentleman", "woman", "girl", "boy", "moroz").
	 */
	public Man createMan(String name) {
		return (Man) ClassicCreatureFactory.create(myContext, name);
	}

	public Man createAnyone() {
		return createForType(ANYONE);
	}

	public Man createForType(int type) {
		String name;
		if (type == SCHOOLMATE) {
			name = Math.random() < 0.5 ? "boy" : "girl";
		} else if (type == ANYONE && Math.random() < 0.2) {
			name = Math.random() < 0.5 ? "boy" : "girl";
		} else if (type == BEAR) {
			name = "gentleman";
		} else {
			name = Math.random() < 0.5 ? "gentleman" : "woman";
		}
		Man man = createMan(name);
		man.type = type;
		if (type == BEAR) man.role = Gentleman.BEAR;
		return man;
	}

	public void dispose() {
		myContext = null;
	}
}
