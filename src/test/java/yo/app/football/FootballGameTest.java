package yo.app.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.time.Instant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.text.field.TextField;
import rs.lib.gl.button.Control;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.time.Clock;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.activity.MainScreenAccess;
import yo.app.AppController;

/** J15: the football game starts from the World Cup ball over the main screen (whole, above its bottom edge), a kick sends the ball up and the score counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = app.gl.ShadowGles20.class)
public class FootballGameTest {
    private ActivityController<MainActivity> activity;

    @After
    public void finish() {
        MainScreenAccess.finish(activity);
    }

    /** The score in the bottom-left playfield (above its spare-ball icons). */
    private static String scoreText(FootballGame game) {
        for (DisplayObject child : game.getChildren()) {
            if ("bottomLeft".equals(child.name)) {
                for (DisplayObject item : ((DisplayObjectContainer) child).getChildren()) {
                    if (item instanceof TextField && "score".equals(item.name)) {
                        return ((TextField) item).getText();
                    }
                }
            }
        }
        return null;
    }

    @Test
    // a sandbox of its own: the weather of its day stays out of the other main screen tests
    @Config(instrumentedPackages = "process.football.theCupsBallStartsTheGameAndAKickScores")
    public void theCupsBallStartsTheGameAndAKickScores() throws Exception {
        // 20 June 2018, a day of the World Cup: its ball shows in the HUD's event box, and a tap on it starts the game
        activity = MainScreenAccess.launch(new Intent(Intent.ACTION_MAIN), Instant.parse("2018-06-20T12:00:00Z").toEpochMilli());
        AppController app = ((MainFragment) activity.get().getFragment()).getAppController();
        // the wait screen covers the stage (and takes its taps) until it has faded out
        MainScreenAccess.runUntil(() -> !MainScreenAccess.onGlThread(() -> app.getStageView().waitScreen.isVisible()));
        DisplayObjectContainer box = app.getStageView().view.getEventBox();
        assertEquals(1, box.getChildren().size());
        Control cupBall = (Control) box.getChildAt(0);
        // whole, above the screen's bottom edge
        float bottom = MainScreenAccess.onGlThread(() -> cupBall.localToGlobal(new Point2(0, cupBall.getHeight()), new Point2()).y);
        assertTrue(bottom + " <= " + app.getStageView().view.getHeight(), cupBall.getHeight() > 0 && bottom <= app.getStageView().view.getHeight());
        MainScreenAccess.tap(cupBall, cupBall.getWidth() / 2, cupBall.getHeight() / 2);
        MainScreenAccess.runUntil(() -> app.getLandscapeController().getCurrentGame() != null);
        FootballGame game = (FootballGame) app.getLandscapeController().getCurrentGame();

        MainScreenAccess.runUntil(() -> game.ball != null && game.shoe != null && game.shoe.active);
        assertNotNull(game.ball);
        assertEquals("0", scoreText(game));

        // the ball falls onto the shoe held just under it
        BallPhysics ball = game.ball;
        MainScreenAccess.runUntil(() -> ball.getImage().getY() > game.getHeight() / 3);
        float x = ball.getImage().getX();
        float y = ball.getImage().getY();
        MainScreenAccess.onGlThread(() -> {
            game.shoe.setPosition(x, y + game.shoe.velocityX / 2);
            ball.bounceOffFoot();
            return null;
        });
        assertEquals("1", scoreText(game));

        MainScreenAccess.runUntil(() -> ball.getImage().getY() < y - 10);
        assertTrue("the kicked ball rises", ball.getImage().getY() < y);
    }

    /** The app left open until noon of the given day (GMT): a minute on, its day watcher has seen the day. */
    private static void openUntil(AppController app, String day) throws Exception {
        long noon = Instant.parse(day + "T12:00:00Z").toEpochMilli();
        Clock.setOffsetMillis(noon);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        MainScreenAccess.runUntil(() -> Clock.compareDays(app.getModel().getMomentModel().day.getDate(), noon) == 0);
    }

    @Test
    @Config(instrumentedPackages = "process.football.theCupsBallFollowsTheDayWhileTheAppStaysOpen")
    public void theCupsBallFollowsTheDayWhileTheAppStaysOpen() throws Exception {
        // 10 June 2018, four days before the cup: no ball; open into 11 June, three days before: the ball
        activity = MainScreenAccess.launch(new Intent(Intent.ACTION_MAIN), Instant.parse("2018-06-10T12:00:00Z").toEpochMilli());
        AppController app = ((MainFragment) activity.get().getFragment()).getAppController();
        DisplayObjectContainer screen = app.getStageView().view;
        DisplayObjectContainer box = app.getStageView().view.getEventBox();
        assertEquals(0, box.getChildren().size());
        openUntil(app, "2018-06-11");
        assertEquals(1, box.getChildren().size());

        // 14 July, the final, into 15 July: the ball goes, and a tap on its place starts no game
        openUntil(app, "2018-07-14");
        Control cupBall = (Control) box.getChildAt(0);
        Point2 at = MainScreenAccess.onGlThread(() -> screen.globalToLocal(cupBall.localToGlobal(new Point2(cupBall.getWidth() / 2, cupBall.getHeight() / 2), new Point2())));
        openUntil(app, "2018-07-15");
        assertEquals(0, box.getChildren().size());
        MainScreenAccess.tap(screen, at.x, at.y);
        int[] frames = {0};
        MainScreenAccess.runUntil(() -> app.getLandscapeController().getCurrentGame() != null || ++frames[0] > 20);
        assertNull(app.getLandscapeController().getCurrentGame());
    }
}
