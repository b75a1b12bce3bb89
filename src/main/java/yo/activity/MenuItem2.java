/*
 * Plain data for one menu entry: id, type, display order, checked state, tag and text.
 */
package yo.activity;

class MenuItem2 {
	public int id;
	public int type = 0;
	public int order = -1;
	public boolean checked = false;
	public String tag = null;
	public String text;
	public String label;

	public MenuItem2(int id, int type, int order, String label) {
		this.id = id;
		this.type = type;
		this.order = order;
		this.text = label;
	}

	public MenuItem2(int id, int order, String label) {
		this(id, 0, order, label);
	}

	/**
	 * Separators use id 0 and order 0; only the type field marks them.
	 */
	public static MenuItem2 createSeparator() {
		MenuItem2 item = new MenuItem2(0, 0, "separator");
		// type 1 marks a separator
		item.type = 1;
		return item;
	}

	@Override
	public String toString() {
		return String.format("item id=" + this.id);
	}
}
