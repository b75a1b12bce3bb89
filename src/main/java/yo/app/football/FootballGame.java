/*
 * Runs a keep-up game drawn as an overlay. onStart builds the shoe, a 16 ms MinuteTimer and the
 * first falling BallPhysics, and touch events move the shoe, which calls bounceOffFoot on the live
 * ball. The public onScore and onBallMissed drive the score, the lives icons, the Difficulty level
 * and the gameOver path, which brings back the Start and Share buttons. Start resets score and
 * lives and arms nextBallTime, which updateFrame polls each step to spawn the next ball. onFinish
 * stops the timer and reverses the registered Tweeners, and onPost holds the host's callback until
 * they complete.
 */
package yo.app.football;

import android.app.Dialog;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.core.DeviceProfile;
import app.core.SystemContext;
import app.gl.ColoredQuad;
import app.gl.TextureSprite;
import app.text.field.TextField;
import app.sound.SoundPoolPlayer;

import kotlin.Unit;

import app.main.stage.WeatherSession;

import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.gl.button.Button2;
import rs.lib.gl.display.Container;
import rs.lib.gl.display.Tweener;
import rs.lib.mp.Analytics2;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.theme.ThemeBase;
import rs.lib.mp.theme.ViewHost;

import yo.activity.MainFragment;
import yo.activity.ShareController;
import yo.app.AppController;
import yo.app.PermissionResultCallback;
import yo.app.hud.Balloon;
import yo.app.widget.AnimatedOverlay;
import yo.host.HostManager;
import yo.host.startup.HostModel;
import yo.host.options.FootballOptions;

/**
 * Football mini-game overlay: the player keeps the ball up with the shoe and scores a point per kick.
 */
public class FootballGame extends AnimatedOverlay {
	/**
	 * Lives icons in the playfield row; updateBallVisibility shows lives minus one of them.
	 */
	private SpinningBall[] balls = new SpinningBall[3];
	private ColoredQuad background;
	private Button2 exitButton;
	private Button2 shareButton;
	private Tweener shareTweener;
	/**
	 * Created in onStart, so it is null before then; doLayout and the Start handler dereference
	 * it.
	 */
	public TouchVelocityTracker shoe;
	private Tweener shoeTweener;
	/**
	 * The single ball in play, or null between a miss and the next spawnKicker.
	 */
	public BallPhysics ball;
	/**
	 * Filled in onStart and reversed in onFinish; onPost counts these to know when every exit
	 * tween has completed.
	 */
	private ArrayList<Tweener> tweeners = new ArrayList<>();
	private Container playfield;
	private MinuteTimer timer;
	private long lastFrameTime;
	/**
	 * Countdown of tweens still running after finish; each completion decrements it, and
	 * onFinished runs when it reaches zero.
	 */
	private int pendingCount = -1;
	private Runnable onFinished;
	/**
	 * Maps the motion type codes to handlers: 0 to began, 2 to moved and 1 to end. isHandled is
	 * cleared so other listeners can still see the event.
	 */
	private EventListener touchListener = (e)->{
				RsEvent te = (RsEvent)e;
				te.isHandled = false;
				switch(te.getType2()) {
					case 0:
						onTouchBegan(te);
						break;
					case 2:
						onTouchMoved(te);
						break;
					case 1:
						onTouchEnd(te);
					break;
				}
		
	};
	public float scale;
	private Button2 startButton;
	private Tweener startTweener;
	public Difficulty difficulty = new Difficulty();

	public FootballGame(AppController host) {
		super(host);
		// The atlas holding the soccer-ball and soccer-shoe regions used throughout this class.
		SpriteAtlas spriteAtlas = WeatherSession.current().task;


		ViewHost t = host.getStageView().getRootView().getDisplayController();
		ViewHost ui = t;

		scale = ui.scale;
		setInteractive(true);
		
		background = new ColoredQuad();
		background.setColor(0x222222);
		background.setAlpha(0.4f);
		addChild(background);
		
		Button2 button = new Button2();
		Button2 b = button;
		// Touch is switched off on all three buttons here; they respond through their onPress
		// listeners.
		b.touchEnabled = false;
		b.name = "game-button";
		b.setLabelText(LocaleStrings.translate("Exit"));
		b.validate();
		b.onPress.addListener(exitListener);
		exitButton = button;
		addChild(exitButton);
		
		b = new Button2();
		b.touchEnabled = false;
		b.name = "game-button";
		b.setLabelText(LocaleStrings.translate("Share"));
		b.validate();
		b.onPress.addListener(shareListener);
		shareButton = b;
		shareTweener = new Tweener(shareButton);
		
		b = new Button2();
		b.touchEnabled = false;
		b.name = "game-button";
		b.setLabelText(LocaleStrings.translate("Start"));
		b.onPress.addListener(startListener);
		startButton = b;
		startTweener = new Tweener(startButton);
		
		playfield = new Container();
		playfield.name = "bottomLeft";
		Container d = playfield;

		FontSpec font = ui.getTheme().getTimeFontStyle();

		TextField textView = new TextField(font);
		TextField tf = textView;
		tf.setInteractive(false);
		tf.setText("0");
		tf.name = "score";
		tf.alignment = 0;
		tf.setColor(0xffffff);
		scoreText = tf;
		d.addChild(scoreText);
		
		float w;
		float h = 0;
		float x = 0;
		// Gap between icons and below the score text, scaled by the UI scale.
		float s = 8*scale;
		// Lays the three icons left to right. At scale 1 with icon width w, the centres land at
		// w/2, 1.5w+8 and 2.5w+16, because x grows by w+8 each time.
		for (int index = 0; index < 3; index++) {
			SpinningBall ball = new SpinningBall();

			TextureSprite textureSprite = new TextureSprite(spriteAtlas.createTextureRegion("soccer-ball"));
			TextureSprite sprite = textureSprite;
			sprite.setPivotX(sprite.getWidth() / 2);
			sprite.setPivotY(sprite.getHeight() / 2);
			sprite.setScaleX(0.4f);
			sprite.setScaleY(0.4f);
			w = sprite.getWidth();
			h = sprite.getHeight();
			float hw = w / 2;

			balls[index] = ball;
			sprite.setX(x + hw);
			sprite.setY(scoreText.getHeight() + h / 2 + s);
			// A random start angle and a slightly different spin per icon keep the icons from
			// rotating in step.
			sprite.setRotation((float)(Math.random() * (Math.PI * 2)));
			x += w + s;
			d.addChild(sprite);
			ball.view = sprite;
			ball.spin = (float)(0.001f + Math.random() * 0.0005f);
		}
		// Height fits the score text, one gap, one icon row and a trailing gap.
		d.setSize(150 * scale, scoreText.getHeight() + s + h + s);
		updateBallVisibility();
		addChild(d);
		
		
		// A second text field for the high score, hidden until gameOver has a non-zero value to
		// show.
		textView = new TextField(font);
		TextField scoreText2 = textView;
		TextField tf2 = scoreText2;
		tf2.setInteractive(false);
		tf2.setText("");
		tf2.name = "score";
		tf2.alignment = 0;
		tf2.setColor(0xffffff);
		highScoreText = scoreText2;
		highScoreText.setScaleX(0.6f);
		highScoreText.setScaleY(0.6f);
		addChild(highScoreText);
	}

	private final EventListener exitListener = (e)->finish();

	private final EventListener shareListener = (e)->SystemContext.requireInstance().controller.post(new RestartGameAction(FootballGame.this));

	private final EventListener startListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			// Starts a new round: it clears gameOver and the score, restores three lives (two
			// icons shown) and reverses the share and start tweens.
			gameOver = false;
			score = 0;
			Balloon c = createBalloon();
			Balloon bubble = c;
			bubble.getTextField().setText(LocaleStrings.translate("Start"));
			bubble.show();

			lives = 3;
			updateBallVisibility();
			
			highScoreText.setVisible(false);
			
			shareTweener.setDirection(2);
			shareTweener.start();
			
			startTweener.setDirection(2);
			startTweener.start();
			
			// Puts the shoe at bottom centre so the first touch starts from a known spot.
			shoe.setPosition(getWidth()/2, getHeight() - shoe.getImage().getHeight());
			shoe.active = true;
			shoeTweener.setDirection(1);
			shoeTweener.start();

			// No ball is spawned here; updateFrame spawns one once this time, one second from now,
			// has passed.
			nextBallTime = System.currentTimeMillis() + 1000;
		}
		
	};
	
	private Unit shareScore() {
		shareToFeed();
		return null;
	}
	
	/**
	 * Saves the high score, and grants the ad-free reward at most once: it needs a score above
	 * 100, ads enabled and no prize granted before.
	 */
	private Unit handleHighPrize() {
		FootballOptions.setHighScore(highScore);
		if (score > 100 && HostManager.getInstance().getModel().getAds().isEnabled() && !FootballOptions.isPrizeGranted()) {
			FootballOptions.grantPrize();
			HostManager.getInstance().getModel().getAds().grantReward();
			showRewardDialog();
		}
		return null;
	}
	
	/**
	 * Logs the level reached, then resets difficulty to level 1 so the next round starts easy.
	 */
	private void gameOver() {
		host.getStageView().getRootView().getDisplayController();
		gameOver = true;
		Map<String, String> map = new HashMap<String, String>();
		map.put("level", "" + difficulty.getLevel());
		Analytics2.logEvent("game_football_lost", map);
		difficulty.setLevel(1);
		// StopGameAction is posted only on a new high score.
		if (score > highScore) {
			highScore = score;
			SystemContext.requireInstance().controller.post(new StopGameAction(this));
		}
		Balloon bubble = createBalloon();
		bubble.setDuration(2000);
		bubble.getTextField().setText(LocaleStrings.translate("Game Over"));
		bubble.show();
		highScoreText.setText(LocaleStrings.translate("High Score") + " " + highScore);
		// The high-score line stays hidden while no round has scored, that is while highScore is
		// 0.
		boolean visible = highScore != 0;
		highScoreText.setVisible(visible);
		if (visible) {
			float padding = 4 * scale;
			highScoreText.setX(getWidth() / 2);
			highScoreText.setY(getHeight() - padding);
			highScoreText.setPivotX(highScoreText.getWidth() / 2);
			highScoreText.setPivotY(highScoreText.getHeight());
		}
		// The shoe is deactivated so touches no longer move it or bounce a leftover ball.
		shoe.active = false;
		shoeTweener.setDirection(2);
		shoeTweener.start();
		// The Start and Share buttons are added only on the first game over, while they have no
		// parent, and later rounds reuse the same children.
		if (startButton.parent == null) {
			addChild(startButton);
		}
		startButton.validate();
		if (shareButton.parent == null) {
			addChild(shareButton);
		}
		shareButton.validate();
		invalidate();
		apply();
		shareTweener.setDirection(1);
		shareTweener.start();
		
		startTweener.setDirection(1);
		startTweener.start();
	}
	
	private void countDownDone() {
		// Pre-decrement, so with six tweens the sixth call is the one that runs onFinished.
		if (--pendingCount <= 0) {
			onFinished.run();
		}
	}
	
	private void handleTouch(RsEvent e) {
		touchPoint.x = e.getLocalX();
		touchPoint.y = e.getLocalY();
		// Converts the event position into this overlay's coordinates in place, reusing touchPoint
		// so no object is allocated per move.
		globalToLocal(touchPoint, touchPoint);
		if (shoe.active) {
			float x = touchPoint.x;
			// The shoe sits 0.4 × dpi above and 0.1 × dpi left of the finger, then is clamped so
			// that a quarter of its width stays inside each side edge and its y stays between 0
			// and the height minus a quarter of its height.
			float y = touchPoint.y - 0.4f * DeviceProfile.dpi;
			x -= 0.1f * DeviceProfile.dpi;
			x = Math.max(x, shoe.getImage().getWidth() * 0.25f);
			x = Math.min(x, getWidth() - shoe.getImage().getWidth() * 0.25f);
			y = Math.max(y, 0);
			y = Math.min(y, getHeight() - shoe.getImage().getHeight() * 0.25f);
			shoe.setPosition(x, y);
			
			// bounce off shoe
			if (ball != null && shoe.getVelocity().y < 0.5) {
				ball.bounceOffFoot();
			}
		}
	}

	/**
	 * Time in milliseconds when the next ball should spawn, or -1 when none is scheduled.
	 */
	private long nextBallTime = -1;
	private Point2 touchPoint = new Point2();
	private long score = 0;
	private long highScore = 0;
	/**
	 * Set once per game instance so the "High Score" balloon fires at most once; the Start handler
	 * never clears it.
	 */
	private boolean highScoreReached = false;
	private boolean gameOver = false;
	private int lives = 3;
	private TextField scoreText;
	private TextField highScoreText;
	
	private EventListener frameListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			// Wall-clock delta since the previous tick. Gaps over 250 ms, such as after a pause,
			// are treated as one 16 ms frame so the ball does not jump.
			long now = System.currentTimeMillis();
			long dt = now - lastFrameTime;
			lastFrameTime = now;
			if (dt > 250) dt = 16;
			if (dt > 16) {
				// split long frames into ~16 ms steps
				long t = (long) Math.round(dt / 16);
				long dt2 = dt / t;
				for (int i = 0; i < t; i++) {
					updateFrame(dt2);
				}
				return;
			}
			updateFrame(dt);
		}
		
	};

	private void updateFrame(long dt) {
		if (ball != null) {
			ball.update(dt);
		}
		// Clearing nextBallTime before spawning means each scheduled time yields exactly one ball.
		if (nextBallTime != -1 && nextBallTime < System.currentTimeMillis()) {
			nextBallTime = -1;
			spawnKicker();
		}
		int length = balls.length;
		for (int i = 0; i < length; i++) {
			SpinningBall ball = balls[i];
			if (ball.view.isVisible()) {
				// spin is in radians per millisecond, so at 0.001 an icon turns about one radian
				// per second.
				ball.view.setRotation(ball.view.getRotation() + dt * ball.spin);
			}
		}
	}
	
	/**
	 * Creates a fresh ball at the top centre at its base scale, then animates its scale over
	 * difficulty.timeLimit.
	 */
	private void spawnKicker() {
		SpriteAtlas spriteAtlas = WeatherSession.current().task;

		TextureSprite textureSprite = new TextureSprite(spriteAtlas.createTextureRegion("soccer-ball"));
		TextureSprite sprite = textureSprite;
		sprite.setPivotX(sprite.getWidth() / 2);
		sprite.setPivotY(sprite.getHeight() / 2);
		
		ball = new BallPhysics(this, sprite);
		sprite.setInteractive(false);
		ball.setBaseScale(sprite.getWidth() / 2);
		ball.setScale(ball.getBaseScale());
		ball.setPositionX(getWidth()/2);
		ball.setPositionY(0);
		addChild(ball.getImage());
		ball.animateScaleTo(difficulty.timeLimit);
	}
	
	
	private void updateBallVisibility() {
		int length = balls.length;
		for (int i = 0; i < length; i++) {
			// With 3 lives, icons 0 and 1 show; with 1 life, none do.
			balls[i].view.setVisible(i < lives - 1);
		}
	}
	
	private void updateScoreText() {
		scoreText.setText("" + score);
	}
	
	private void onTouchBegan(RsEvent e) {
		// Marks the first touch as consumed so the overlay keeps the gesture; moves do not set
		// this.
		e.consumed = true;
		handleTouch(e);
	}
	
	private void onTouchMoved(RsEvent e) {
		handleTouch(e);
	}
	
	private void onTouchEnd(RsEvent e) {
	}

	private void shareToFeed() {
		MainFragment f = (MainFragment) host.getFragment();
		ShareController controller = f.getAppStateController();
		f.requestStoragePermission(new PermissionResultCallback() {
			
			@Override
			public void onResult(int[] grantResults) {
				// An empty result array means the request was interrupted, so nothing is shared.
				if (grantResults.length == 0) return;
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
				
				// Builds the share text from the saved high score, not the current round's score.
				String msg = "\u26bd " + LocaleStrings.translate("Football") + ", " + LocaleStrings.translate("High Score") + ": " + highScore + ", #" + LocaleStrings.translate("YoWindow Weather") + " " + HostModel.getWebsiteUrl();
				controller.shareScreenshot(LocaleStrings.translate("YoWindow Weather"), msg);
			}
		});
	}
	
	private void showRewardDialog() {
		String title = LocaleStrings.translate("Football");
		String message = LocaleStrings.translate("You won!") + "\n";
		if (HostManager.getInstance().getModel().getAds().isEnabled()) {
			message += "\n" + LocaleStrings.translate("Your reward") + " - " + LocaleStrings.formatString("No advertising for {0} days", "7");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(host.getContext());
		builder
			.setTitle(title)
			.setMessage(message)
			.setCancelable(true)
			.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
		Dialog dialog = builder.create();
		// Still cancelable with back, but a tap outside does not dismiss it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	private Balloon createBalloon() {
		ThemeBase t = host.getStageView().getRootView().getDisplayController().getTheme();
		Balloon balloon = new Balloon(t, this);
		Balloon result = balloon;
		balloon.centerX = getWidth() / 2;
		balloon.centerY = getHeight() / 2;
		return result;
	}
	
	private Unit setLandscape() {
		if (isDisposed()) return null;
		host.getFragment().getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER);
		return null;
	}
	
	/**
	 * Each guard returns early when the overlay is disposed, the host is disposing or no fragment
	 * is attached, so the activity is reached only while all of them hold.
	 */
	private Unit setPortrait() {
		if (isDisposed()) {
			return null;
		}
		if (host.isDisposing()) {
			return null;
		}
		if (host.getFragment() == null) {
			return null;
		}
		host.getFragment().getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		return null;
	}

	public void onBallMissed(BallPhysics ball) {
		// Always acts on the current this.ball rather than the argument, then removes it, so a
		// second miss report needs a new spawn.
		this.ball.onHit();
		removeChild(this.ball.getImage());
		this.ball = null;
		// After game over, a leftover ball is removed without costing a life.
		if (gameOver) {
			return;
		}
		lives--;
		updateBallVisibility();
		String soundName = "bus_ouch";
		float volume = 10;
		// Non-final misses play a random gasp, 01 or 02, at volume 1; the last life plays the ouch
		// at volume 10.
		if (lives > 0) {
			volume = 1;
			soundName = "man_gasp-0" + ((int)(Math.random() * 2) + 1);
		}
		playSound(soundName, volume, 0);
		if (lives > 0) {
			nextBallTime = System.currentTimeMillis() + 1000;
		} else {
			gameOver();
		}
	}
	

	public void onScore() {
		score++;
		String text = null;
		// Exactly 101 points triggers the win balloon and the prize analytics event.
		if (score == 101) {
			text = LocaleStrings.translate("You won!");
			Map<String, String> map = new HashMap<String, String>();
			map.put("action", "prize_score");
			Analytics2.logEvent("game_football", map);
		} else if (score > highScore && highScore != 0 && !highScoreReached) {
			highScoreReached = true;
			text = LocaleStrings.translate("High Score");
		}
		updateScoreText();
		// Every tenth point raises the level. Starting from level 1, score 20 reaches level 3 and
		// doubles shoeSpeed, and the current ball is re-animated with the new timeLimit.
		if (score % 10 == 0) {
			if (text == null) {
				text = "" + score;
			}
			difficulty.setLevel(difficulty.getLevel() + 1);
			ball.animateScaleTo(difficulty.timeLimit);
		}
			
		if (text != null) {
			Balloon c = createBalloon();
			Balloon balloon = c;
			balloon.setTextScale(5);
			balloon.getTextField().setText(text);
			balloon.show();
			playSound("bus_applause", 10, 0);
		}
	}
	
	protected void playSound(String name, float volume, float x) {
		SoundPoolPlayer pool = host.getStageView().view.yostage.getSoundPool();
		if (pool == null) return;
		SoundPoolPlayer.PoolSound s = pool.load("yolib/" + name);
		float p = Float.NaN;
		if (!Float.isNaN(x)) {
			// Maps x across the width onto a pan from -1 to 1: x equal to half the width gives 0,
			// and x equal to 0 gives -1.
			p = (x / getWidth()) * 2 - 1;
		} else {
			p = 0f;
		}
		// The volume argument is scaled by 0.08 and clamped to [0, 1], so 10 becomes 0.8 and 1
		// becomes 0.08.
		float v = 0.08f * volume;
		s.pan = Math.min(1f, Math.max(-1f, p));
		s.volume = Math.min(1f, Math.max(0f, v));
		s.play();
	}

	
	@Override
	protected void onFinish() {
		// Detaches all three button listeners first so no press can start or share during the exit
		// tweens.
		startButton.onPress.removeListener(startListener);
		shareButton.onPress.removeListener(shareListener);
		exitButton.onPress.removeListener(exitListener);
		if (DeviceProfile.isPhone) {
			SystemContext.requireInstance().controller.post(new SkipIntroAction(this));
		}
		
		timer.stop();
		timer.onTick.removeListener(frameListener);
		timer = null;
		
		// Setting done before the tweens start lets onPost know to wait for them.
		done = true;
		int length = tweeners.size();
		for (int i = 0; i < length; i++) {
			Tweener tweener = tweeners.get(i);
			tweener.setDirection(2);
			tweener.start();
		}
		getOnMotion().removeListener(touchListener);
		// The live ball is not in tweeners, so it gets its own reverse tween that onPost does not
		// wait for.
		if (ball != null) {
			Tweener tweener = new Tweener(ball.getImage());
			tweener.setContainer(this);
			tweener.setDirection(2);
			tweener.start();
		}
	}

	@Override
	protected void onStart() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "start");
		Analytics2.logEvent("game_football", map);
		if (DeviceProfile.isPhone) {
			SystemContext.requireInstance().controller.post(new ShowHintAction(this));
		}

		final float scale = host.getStageView().getRootView().getDisplayController().scale;

		SpriteAtlas spriteAtlas = WeatherSession.current().task;

		TextureSprite textureSprite = new TextureSprite(spriteAtlas.createTextureRegion("soccer-ball"));
		TextureSprite sprite = textureSprite;
		float height = getHeight();
		float width = sprite.getWidth();
		Balloon c = createBalloon();
		Balloon balloon = c;
		balloon.setTextScale(3);
		balloon.setDuration(5000);
		balloon.getTextField().setText(LocaleStrings.formatString("Score {0} points", "100"));
		balloon.show();

		background.setAlpha(0.4f);
		getOnMotion().addListener(touchListener);

		// Ticks about every 16 ms. lastFrameTime is set just before the listener is attached, so
		// the first delta is small.
		timer = new MinuteTimer(16);
		lastFrameTime = System.currentTimeMillis();
		timer.onTick.addListener(frameListener);
		timer.start();
		
		
		textureSprite = new TextureSprite(spriteAtlas.createTextureRegion("soccer-shoe"));
		sprite = textureSprite;
		sprite.setInteractive(false);
		addChild(sprite);

		// The shoe's pivot Y is set to the same 15 × scale value stored in velocityX.
		shoe = new TouchVelocityTracker(this, sprite);
		shoe.velocityX = scale * 15;
		sprite.setPivotX(sprite.getWidth() / 2);
		sprite.setPivotY(shoe.velocityX);
		shoeTweener = new Tweener(shoe.getImage());
		
		highScore = FootballOptions.getHighScore();
		
		updateScoreText();
		invalidate();
		apply();
		
		// The first ball spawns immediately on open; later balls wait for nextBallTime.
		spawnKicker();
		
		tweeners.add(new Tweener(exitButton));
		tweeners.add(new Tweener(playfield));
		tweeners.add(new Tweener(highScoreText));
		// The shoe, start and share tweeners join the list, so onFinish also reverses them and
		// onPost waits on them.
		tweeners.add(shoeTweener);
		tweeners.add(startTweener);
		tweeners.add(shareTweener);
		int length = tweeners.size();
		for (int i = 0; i < length; i++) {
			Tweener tweener = tweeners.get(i);
			tweener.setContainer(this);
			tweener.setDirection(1);
			tweener.start();
		}
	}

	@Override
	protected void onPost(Runnable onFinished) {
		// When the game was never finished, there are no exit tweens to wait for, so the callback
		// runs at once.
		if (!done) {
			onFinished.run();
			return;
		}
		this.onFinished = onFinished;
		pendingCount = tweeners.size();
		int length = pendingCount;
		for (int i = 0; i < length; i++) {
			Tweener tweener = tweeners.get(i);
			// Tweens that are already stopped count down immediately, so onFinished still runs
			// once all six are accounted for.
			if (!tweener.isRunning()) {
				countDownDone();
				continue;
			}
			tweener.onComplete.addOnceListener(((e)->countDownDone()));
		}
	}
	
	@Override
	protected void doLayout() {
		background.setSize(getWidth(), getHeight());


		exitButton.setX(Math.round(8 * scale));
		exitButton.setY(Math.round(8 * scale));
		
		// Validating first makes getWidth reflect the label, so the button's right edge sits 8 ×
		// scale from the overlay edge.
		shareButton.validate();
		
		shareButton.setX(Math.round(getWidth() - shareButton.getWidth() - 8 * scale));
		shareButton.setY(Math.round(8 * scale));
		
		startButton.setX(getWidth()/2 - startButton.getWidth()/2);
		startButton.setY(getHeight() - startButton.getHeight() - 40 * scale);

		playfield.setX(10 * scale);
		playfield.setY(getHeight() - playfield.getHeight());
		float padding = 4 * scale;
		highScoreText.setX(getWidth() / 2);
		highScoreText.setY(getHeight() - padding);
		highScoreText.setPivotX(highScoreText.getWidth() / 2);
		highScoreText.setPivotY(highScoreText.getHeight());
		// Each layout pass snaps the shoe back to bottom centre.
		shoe.setPosition(getWidth()/2, getHeight() - shoe.getImage().getHeight());
	}

	/**
	 * Kotlin-style Unit wrappers returning null; they expose the private share, prize and
	 * orientation helpers.
	 */
	public Unit share() {
		shareScore();
		return null;
	}

	public Unit highPrize() {
		handleHighPrize();
		return null;
	}

	public Unit landscape() {
		setLandscape();
		return null;
	}
	
	public Unit portrait() {
		setPortrait();
		return null;
	}

}
