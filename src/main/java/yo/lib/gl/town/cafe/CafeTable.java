package yo.lib.gl.town.cafe;

import java.util.ArrayList;

import yo.lib.gl.town.man.Man;

/**
 * A table of the cafe and the chairs around it; the men at it toast together.
 */
public class CafeTable {
	public final String name;
	public final ArrayList<CafeChairLocation> chairs = new ArrayList<>();

	public CafeTable(String name) {
		this.name = name;
	}

	public int findMenCount() {
		int count = 0;
		for (CafeChairLocation chair : chairs) {
			if (chair.man != null) count++;
		}
		return count;
	}

	/**
	 * The man raises his glass, and so do the others at the table.
	 */
	public void requestToast(Man man) {
		for (CafeChairLocation chair : chairs) {
			if (chair.man != null) chair.man.requestToast();
		}
	}
}
