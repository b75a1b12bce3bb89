package yo.app.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.text.field.TextField;
import rs.lib.mp.display.DisplayObject;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.activity.MainScreenAccess;
import yo.app.AppController;

/** J15: the football game starts over the main screen, a kick sends the ball up and the score counts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FootballGameTest {

    private static String scoreText(FootballGame game) {
        for (DisplayObject child : game.getChildren()) {
            if (child instanceof TextField && "score".equals(child.name)) {
                return ((TextField) child).getText();
            }
        }
        return null;
    }

    @Test
    public void kickSendsTheBallUpAndScores() throws Exception {
        ActivityController<MainActivity> activity = MainScreenAccess.launch(new Intent(Intent.ACTION_MAIN));
        AppController app = ((MainFragment) activity.get().getFragment()).getAppController();
        FootballGame game = new FootballGame(app);
        app.getLandscapeController().startGame(game);
        assertEquals(game, app.getLandscapeController().getCurrentGame());

        MainScreenAccess.runUntil(() -> game.ball != null && game.shoe != null && game.shoe.active);
        assertNotNull(game.ball);
        assertEquals("0", scoreText(game));

        // the ball falls onto the shoe held just under it
        BallPhysics ball = game.ball;
        MainScreenAccess.runUntil(() -> ball.getImage().getY() > game.getHeight() / 3);
        float x = ball.getImage().getX();
        float y = ball.getImage().getY();
        game.shoe.setPosition(x, y + game.shoe.velocityX / 2);
        ball.bounceOffFoot();
        assertEquals("1", scoreText(game));

        MainScreenAccess.runUntil(() -> ball.getImage().getY() < y - 10);
        assertTrue("the kicked ball rises", ball.getImage().getY() < y);
    }
}
