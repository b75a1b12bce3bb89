/*
 * Drives a display tree of named children (background, branches, day and night stars, front and
 * back ball containers, garland). On construction, each ball gets a random palette tint, a Garland
 * is bound to the stage model's ticker and new-year monitor, and stage and model listeners are
 * registered. updateLight runs when the container is added to stage, when the model reports a full
 * or light change, and after each tap. It recolors the parts from the stage model's color
 * transforms and darkens branches and balls when it is dark. It also attaches the tap listener
 * only while dark; a tap plays a panned sound and toggles the night star. dispose unregisters
 * everything and must be called once.
 */
package yo.lib.gl.effects.newyearTree;

import rs.lib.gl.display.TapListener;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import app.core.DebugLog;
import app.sound.SoundPoolPlayer;
import yo.lib.gl.effects.garland.Garland;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class NewyearTree {
	/**
	 * Each ball's color is drawn uniformly from this palette in updateBallColorsInContainer.
	 */
	private static final int[]  COLORS = new int[] {0xD62C2C,0x952BC2,0xD91C73,0xE59902,0xFFE034,0x67A461,0x2F45D8,0x2987C9,0xffffff};

	/**
	 * groundTransform, darkTransform and airTransform are reusable buffers that updateLight
	 * refills on each call.
	 */
	private float[] groundTransform = ColorMatrix.identity();
	private float[] darkTransform = ColorMatrix.identity();
	private DisplayObjectContainer myContainer;
	
	private DisplayObject myBackgroundOb;
	private DisplayObject myBranchesOb;
	private DisplayObject myStarDayOb;
	private DisplayObject myStarNightOb;
	private DisplayObjectContainer myBallsFrontContainer;
	private DisplayObjectContainer myBallsBackContainer;
	private LandscapeView myLandscapeView;
	private EventListener<Object> onAdded = (Object event) -> {
        updateLight();
    };
	
	private EventListener<Object> onRemoved = (Object event) -> {
	};
	
    private EventListener<Event> onStageModelChange = (Event event) -> {
        YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)event).delta;
        if (delta.all || delta.light) {
            updateLight();
        }
    };

	private float[] airTransform = ColorMatrix.identity();
	
	/**
	 * in/out scene distance
	 */
	public float distance = Float.NaN;
	

	
	/**
	 * Mirrors whether myTapListener is attached, so updateLight attaches or detaches it only when
	 * darkness changes.
	 */
	private boolean myTapListening = false;
	private TapListener myTapListener = new TapListener();
	
	/**
	 * Scratch point reused by makeTapSound for the pan calculation.
	 */
	private Point2 myTempPoint = new Point2();
	private Garland myGarland;
	
	/**
	 * The user's star toggle; the night star shows only when this is true and it is dark.
	 */
	private boolean myIsStarOn = true;
	
	/**
	 * The container must hold containers named ballsFront and ballsBack, because updateBallColors
	 * iterates them right away.
	 */
	public NewyearTree(LandscapeView landscapeView, DisplayObjectContainer container) {
		myLandscapeView = landscapeView;
		myContainer = container;
		myContainer.name = "newyearTree";
		myBackgroundOb = myContainer.getChildByNameOrNull("background");
		myBranchesOb = myContainer.getChildByNameOrNull("branches");
		myStarDayOb = myContainer.getChildByNameOrNull("starDay");
		myStarNightOb = myContainer.getChildByNameOrNull("starNight");
		myBallsFrontContainer = (DisplayObjectContainer)myContainer.getChildByNameOrNull("ballsFront");
		myBallsBackContainer = (DisplayObjectContainer)myContainer.getChildByNameOrNull("ballsBack");
		updateBallColors();
		DisplayObjectContainer garlandContainer = (DisplayObjectContainer)myContainer.getChildByNameOrNull("garland");
		
		YoStageModel model = landscapeView.getStageModel();
		myGarland = new Garland(garlandContainer, model.ticker);
		myGarland.setNewYearMonitor(model.newYearMonitor);
		myGarland.offPhase = 0.9f;
		myGarland.period = 15000;
		myGarland.setStyle(4);
		
		model.onChange.addListener(onStageModelChange);
		myContainer.getOnAddedToStage().addListener(onAdded);
		myContainer.getOnRemovedFromStage().addListener(onRemoved);
		myContainer.setInteractive(false);
	}

    private void makeTapSound() {
        SoundPoolPlayer soundPool = myLandscapeView.getYostage().getSoundPool();
        if (soundPool == null) return;
        String soundName = "light_switch_1";
        soundName = "yolib/" + soundName;
        SoundPoolPlayer.PoolSound sound = soundPool.load(soundName);
        // calculate pan using pan point global x
        float pan = 0;
        Point2 panPoint = myTempPoint;
        panPoint.x = 0;
        
        // The container's local x=0 is mapped into landscape-view coordinates. With ratio = x /
        // view width, pan = ratio*2-1; for example, a point at a quarter of the width gives
        // 0.25*2-1 = -0.5. Points outside the view are clamped to -1 or 1.
        panPoint = myContainer.localToGlobal(panPoint);
        panPoint = myLandscapeView.dob.globalToLocal(panPoint);
        float ratio = panPoint.x / myLandscapeView.getWidth();
        pan = ratio*2-1;
        pan = Math.min(1, Math.max(-1, pan));
        sound.pan = pan;
        float volume = 0.2f;
        volume = Math.min(1, Math.max(0, volume));
        sound.volume = volume;
        sound.play();
    }
 	
	private void updateBallColors() {
		updateBallColorsInContainer(myBallsFrontContainer);
		updateBallColorsInContainer(myBallsBackContainer);
	}
	
	/**
	 * Each child is cast to a container holding one branch, whose child named color is tinted.
	 * Branches without that child are skipped.
	 */
	private void updateBallColorsInContainer(DisplayObjectContainer container) {
		int n = container.getChildren().size();
		for (int i = 0; i < n; ++i) {
			DisplayObjectContainer branch = (DisplayObjectContainer) container.getChildAt(i);
			DisplayObject ball = branch.getChildByNameOrNull("color");
			if (ball == null) continue;
			float[] m = ball.requestColorTransform();
			// (int)(9*u) with u in [0,1) yields 0 to 8, so the index is always within the palette.
			int c = COLORS[(int) (COLORS.length * Math.random())];
			ColorMatrix.setFromRgb(m, c);
			ball.applyColorTransform();
		}
	}
	
	private void updateLight() {
		LandscapePart landscapeView = myLandscapeView;
		if (landscapeView == null) return;
		boolean cold = landscapeView.getStageModel().light.isDarkForHuman();
		if (myTapListening != cold) {
			myTapListening = cold;
			if (cold) {
				myTapListener.attach(myContainer, onTap);
			} else {
				myTapListener.detach();
			}
		}
		float[] airTransform = this.airTransform;
		// Both transforms are looked up at this tree's distance. Branches and balls use the ground
		// transform unless it is dark.
		myLandscapeView.getStageModel().findColorTransform(airTransform, distance, "light");
		myLandscapeView.getStageModel().findColorTransform(groundTransform, distance, "ground");
		float[] branchTransform = groundTransform;
		
		if (cold) {
			// When dark, a grey 0x707070 tint is multiplied with the air transform, and the
			// result, stored back into darkTransform, replaces the branch transform.
			ColorMatrix.setFromRgb(darkTransform, 0x707070);
			ColorMatrix.multiply(darkTransform, airTransform, darkTransform);
			branchTransform = darkTransform;
		}
		

		myBackgroundOb.setColorTransform(groundTransform);
		myBranchesOb.setColorTransform(branchTransform);
		myStarDayOb.setColorTransform(groundTransform);
		
		boolean isStarOn = false;
		if (cold && myIsStarOn) isStarOn = true;

		myStarNightOb.setVisible(isStarOn);
		if (isStarOn ) {
			myStarNightOb.setColorTransform(airTransform);
		}
		
		myBallsFrontContainer.setColorTransform(branchTransform);
		myBallsBackContainer.setColorTransform(branchTransform);
		
		if (myGarland == null) {
			DebugLog.logStackTrace("myGarland is null");
		}
		myGarland.updateLight(airTransform, cold);
	}

	/**
	 * Registered only while dark. It flips the star flag, then updateLight recomputes the star's
	 * visibility and color.
	 */
	private TapListener.Handler onTap = new TapListener.Handler() {

		@Override
		public void handle(RsEvent e) {
			NewyearTree.this.makeTapSound();
			myIsStarOn = !myIsStarOn;
            updateLight();
		}
		
	};

	/**
	 * The tap listener is detached only if it is attached. Afterwards myGarland and
	 * myLandscapeView are null, so no other method may be called.
	 */
	public void dispose() {
		if (myTapListening) {
			myTapListener.detach();
			myTapListening = false;
			myTapListener = null;
		}
		myGarland.dispose();
		myGarland = null;
		myLandscapeView.getStageModel().onChange.removeListener(onStageModelChange);
		myLandscapeView = null;
		myContainer.getOnAddedToStage().removeListener(onAdded);
		myContainer.getOnRemovedFromStage().removeListener(onRemoved);
	}

	public DisplayObjectContainer getContainer() {
		return myContainer;
	}

	public void setPlay(boolean b) {
		myGarland.setPlay(b);
	}

}
