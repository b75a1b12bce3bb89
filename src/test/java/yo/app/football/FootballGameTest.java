package yo.app.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
}
