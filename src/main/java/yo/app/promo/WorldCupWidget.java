/*
 * Shows a spinning ball with a countdown label and reports whether the event window is active.
 * update compares local time with fixed start and end instants to set visibility, alpha and label
 * text; it runs on stage add, on day changes and from start. While on stage, a 16 ms timer spins
 * the ball and can raise a one-time tooltip, and each frame repositions or disposes that tooltip.
 * Tapping starts a FootballGame through the landscape controller unless the device is leanback.
 */
package yo.app.promo;

import app.core.DeviceProfile;
import app.core.SystemContext;
import app.gl.TextureSprite;
import app.text.field.TextField;
import app.main.stage.WeatherSession;
import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.gl.button.Tooltip;
import rs.lib.gl.display.TapListener;
import rs.lib.gl.display.Shadow;
import rs.lib.mp.Flags;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.CalendarWrapper;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.theme.ThemeBase;
import rs.lib.mp.theme.ViewHost;
import yo.app.AppController;
import yo.app.loader.GameController;
import yo.app.football.FootballGame;
import yo.host.options.FootballOptions;
import yo.host.options.GeneralOptions;
import yo.host.skin.UiSkinInitializer;
import yo.lib.model.location.moment.MomentModel;

public class WorldCupWidget extends BaseWidget {
	private AppController myHost;
	private MomentModel myClimateModel;
	private TextureSprite ballImage;
	private TextField daysLabel;
	private float ballSize;
	private MinuteTimer updateTimer;
	private long cupStart;
	private long cupEnd;
	private boolean cupActive;
	/**
	 * TutorialFinishListener clears this field when the tooltip finishes.
	 */
	Tooltip tooltip;
	/**
	 * The layout listener.
	 */
	private EventListener layoutListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (WorldCupWidget.this.tooltip == null) return;
			// A hidden parent disposes the tooltip; otherwise it follows the ball each frame in
			// case the layout moved.
			if (!WorldCupWidget.this.parent.isVisible() && WorldCupWidget.this.tooltip != null) {
				WorldCupWidget.this.tooltip.dispose();
				WorldCupWidget.this.tooltip = null;
			} else {
				WorldCupWidget.this.updateTooltipPosition();
			}
		}
	};
	private EventListener rotationListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			WorldCupWidget.this.ballImage.setRotation(WorldCupWidget.this.ballImage.getRotation() + WorldCupWidget.this.rotationSpeed);
			// The deadline is reset before visibility is checked, so the tooltip is attempted only
			// once per stage entry even if the widget is hidden at that moment.
			if ((WorldCupWidget.this.tooltipDeadline != -1L) && (System.currentTimeMillis() > WorldCupWidget.this.tooltipDeadline)) {
				WorldCupWidget.this.tooltipDeadline = -1L;
				if (WorldCupWidget.this.isVisible()) {
					WorldCupWidget.this.showTooltip();
				}
			}
		}
	};
	
	private EventListener dayListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			WorldCupWidget.this.onDayChanged(e);
		}
	};
	private final TapListener.Handler touchListener = e -> WorldCupWidget.this.onTouched(e);
	private EventListener tooltipListener = new TutorialFinishListener(this);
	private float rotationSpeed = 0.004363323F;
	private long tooltipDeadline = -1L;
	private TapListener touchHandler = new TapListener();
	private Point2 tmpPoint = new Point2();
	
	public WorldCupWidget(AppController host) {
		myHost = host;
		SpriteAtlas task = WeatherSession.current().task;
		myClimateModel = myHost.getModel().getMomentModel();
		ViewHost holder = myHost.getStageView().getRootView().getDisplayController();
		float density = holder.scale;
		ballImage = new TextureSprite(task.createTextureRegion("soccer-ball"));
		ballImage.name = "ball";
		// Centring the pivot makes rotation turn about the ball's centre and makes the x and y set
		// in doLayout refer to that centre.
		ballImage.setPivotX(ballImage.getWidth() / 2);
		ballImage.setPivotY(ballImage.getHeight() / 2);
		setInteractive(true);
		touchHandler.attach(this, touchListener);
		float s = 50.0F*density;
		minTouchHeight = minTouchWidth = s;
		addChild(ballImage);
		FontSpec style = holder.getTheme().getTimeFontStyle();
		TextField daysLabel = new TextField(style);
		daysLabel.setText("?");
		daysLabel.alignment = 0;
		Shadow shadow = new Shadow(8947848, 0.8F);
		shadow.offsetX = 2.0F;
		shadow.offsetY = 2.0F;
		daysLabel.setShadow(shadow);
		addChild(daysLabel);
		addChild(this.daysLabel = daysLabel);
		// Scales the ball to the height of the time font: a size 24 font on a 96 px texture gives
		// 0.25.
		float ballScale = 1.0F * style.getSize() / ballImage.getHeight();
		ballImage.setScaleX(ballScale);
		ballImage.setScaleY(ballScale);
		
		ballSize = ballImage.getWidth();
		updateTimer = new MinuteTimer(16L);
		CalendarWrapper calendar = PlatformUtils.createGmtCalendar();
		// These calendar fields fix the start and end instants that update measures day deltas
		// against.
		calendar.set(1, 2018);
		calendar.set(2, 5);
		calendar.set(5, 14);
		cupStart = calendar.getTimeInMillis();
		calendar.set(1, 2018);
		calendar.set(2, 6);
		calendar.set(5, 14);
		cupEnd = calendar.getTimeInMillis();
		if (Flags.enabled) {
		}
	}
	
	private void startFootballGame() {
		if (DeviceProfile.isLeanback) return;
		// Starting cancels a pending tooltip, hides a shown one, and starts a new game only when
		// the controller has none running.
		if (this.tooltipDeadline != -1L) {
			this.tooltipDeadline = -1L;
		}
		if (this.tooltip != null) {
			this.tooltip.hide();
		}
		GameController gameController = myHost.getLandscapeController();
		if (gameController.getCurrentGame() == null) {
			gameController.startGame(new FootballGame(myHost));
		}
		SystemContext.requireInstance().controller.post(() -> {
			FootballOptions.markSeen();
			return null;
		});
	}
	
	private void onTouched(RsEvent e) {
		this.startFootballGame();
	}
	
	private void onDayChanged(Event e) {
		update();
	}
	
	private void updateTooltipPosition() {
		DisplayObject stage = myHost.getStageView().getRootView();
		// The ball's x and y are its centre, so half its size is subtracted to get the top-left,
		// which is mapped from widget to global and then to root view coordinates; tmpPoint is
		// reused for both conversions.
		tmpPoint.setXY(ballImage.getX() - ballImage.getWidth() / 2, ballImage.getY() - ballImage.getHeight() / 2);
		Point2 st = localToGlobal(tmpPoint, tmpPoint);
		Point2 g = stage.globalToLocal(st, st);
		Rect2 b = new Rect2(g.x, g.y, ballImage.getWidth(), ballImage.getHeight());
		tooltip.setTargetBounds(b);
	}
	
	private void showTooltip() {
		if (tooltip != null) {
			tooltip.dispose();
		}
		tooltip = new Tooltip();
		tooltip.setAlignment(Tooltip.ALIGN_DEFAULT);
		tooltip.setOffset(0);
		String text = LocaleStrings.translate("Tap the ball to play");
		tooltip.setText(text);
		tooltip.setTimeout(5000L);
		tooltip.init();
		DisplayObjectContainer stageView = myHost.getStageView().getRootView();
		ThemeBase theme = (UiSkinInitializer)myHost.getStageView().getRootView().getDisplayController().getTheme();
		tooltip.setFontStyle(theme.getSmallFontStyle());
		stageView.addChild(tooltip);
		// Position is set before show so the tooltip opens next to the ball; the finish listener
		// fires at most once.
		updateTooltipPosition();
		tooltip.show();
		tooltip.onFinish.addOnceListener(tooltipListener);
	}
	
	private void update() {
		long gmt = Clock.localNow(myClimateModel.moment.getTimeZone());
		long startDays = Clock.getDayDelta(cupStart, gmt);
		long finishDays = Clock.getDayDelta(cupEnd, gmt);
		// Active covers startDays at or below 0 with finishDays at or above 0; preview covers
		// startDays 1 to 3. For startDays 2 the ball shows at full alpha with label "2"; for
		// startDays -5 and finishDays 20 it shows at alpha 0.6 with the label hidden.
		boolean active = startDays <= 0L && finishDays >= 0L;
		boolean preview = startDays > 0L && startDays <= 3.0F;
		cupActive = active || preview;
		boolean showBall = preview || active;
		ballImage.setVisible(showBall);
		
		String text = startDays + " days left to World Cup in Russia";
		if (showBall) {
			ballImage.setAlpha(1.0F);
			if (active) {
				ballImage.setAlpha(0.6F);
			}
		}
		daysLabel.setVisible(preview);
		if (preview) {
			daysLabel.setText("" + startDays);
		}
		invalidate();
	}
	
	@Override
	public boolean isActive() {
		return cupActive;
	}
	
	@Override
	protected void doDispose() {
		touchHandler.detach();
		if (tooltip != null) {
			tooltip.dispose();
			tooltip = null;
		}
		super.doDispose();
	}
	
	@Override
	protected void doLayout() {
		ViewHost holder = this.myHost.getStageView().getRootView().getDisplayController();
		float density = holder.scale;
		float spacing = 4.0F*density;
		float ballMargin = 8.0F*density;
		// Integer casts snap to whole pixels; at density 2 with ballSize 40, the ball centre sits
		// at x 36 and the label at 36 + 20 + 8 = 64.
		ballImage.setX((int)(ballMargin + ballSize / 2));
		ballImage.setY((int)(ballSize / 2));
		daysLabel.setX((int)(ballImage.getX()+ballSize/2+spacing));
		daysLabel.setY((int)(ballImage.getY()-daysLabel.getHeight()/2));
		setSize(ballSize+2*spacing+daysLabel.getWidth(), ballSize+spacing);
	}
	
	@Override
	protected void doStageAdded() {
		this.myClimateModel.day.onChange.addListener(this.dayListener);
		this.updateTimer.onTick.addListener(this.rotationListener);
		this.updateTimer.start();
		update();
		// The tooltip is scheduled one second out only when FootballOptions is not yet marked seen
		// and all tutorials are complete; rotationListener shows it.
		if ((!FootballOptions.isSeen()) && (GeneralOptions.isTutorialAllComplete())) {
			this.tooltipDeadline = (System.currentTimeMillis() + 1000L);
		}
		this.myHost.getStageView().getRootView().enterFrameEvent.addListener(this.layoutListener);
	}
	
	@Override
	protected void doStageRemoved() {
		// Undoes each subscription made in doStageAdded and stops the timer.
		this.myHost.getStageView().getRootView().enterFrameEvent.removeListener(this.layoutListener);
		this.myClimateModel.day.onChange.removeListener(this.dayListener);
		this.updateTimer.onTick.removeListener(this.rotationListener);
		this.updateTimer.stop();
	}
	
	@Override
	public void start() {
		update();
	}
}
