/*
 * Builds the header and owns the controllers behind it. createView makes and initialises a
 * HeaderView, then creates the location controller, whose button becomes the view's title. It then
 * starts the location menu controller and the search controller, which receive this object and can
 * reach the app and view through its getters. getOrCreateView builds the view only on first use,
 * and dispose tears down whichever of the three controllers exist.
 */
package yo.app.header;

import yo.app.AppController;

public class HeaderController {
	public int defaultHeight = 14;
	private AppController app = null;
	private HeaderView view;
	private HeaderLocationController myTitleController;
	private HeaderSearchController mySearchController;
	private HeaderLocationMenuController locationController;

	public HeaderController(AppController app) {
		this.app = app;
	}

	public HeaderView createView() {
		HeaderView view = new HeaderView(this.app);
		view.init();
		this.view = view;
		myTitleController = new HeaderLocationController(app, view);
		view.setTitle(myTitleController.getButton());
		locationController = new HeaderLocationMenuController(this);
		locationController.start();
		mySearchController = new HeaderSearchController(this);
		mySearchController.start();
		return view;
	}

	public void dispose() {
		if (myTitleController != null) {
			myTitleController.dispose();
		}
		if (locationController != null) {
			locationController.dispose();
		}
		if (mySearchController != null) {
			mySearchController.dispose();
		}
	}

	public AppController getApp() {
		return this.app;
	}

	public HeaderLocationMenuController getLocationController() {
		return this.locationController;
	}

	public HeaderLocationController getTitleController() {
		return myTitleController;
	}

	public HeaderView getView() {
		return this.view;
	}

	public HeaderView getOrCreateView() {
		if (view == null) {
			view = createView();
		}
		return view;
	}
}
