package yo.app.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.text.field.TextField;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.activity.MainScreenAccess;
import yo.app.AppController;

/** J15: the football game starts over the main screen, a kick sends the ball up and the score counts it. */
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
    public void kickSendsTheBallUpAndScores() throws Exception {
        activity = MainScreenAccess.launch(new Intent(Intent.ACTION_MAIN));
        AppController app = ((MainFragment) activity.get().getFragment()).getAppController();
        // the game lives on the stage's GL thread, as the world cup widget starts it
        FootballGame game = MainScreenAccess.onGlThread(() -> {
            FootballGame started = new FootballGame(app);
            app.getLandscapeController().startGame(started);
            return started;
        });
        assertEquals(game, app.getLandscapeController().getCurrentGame());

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
