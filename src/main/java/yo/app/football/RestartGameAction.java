/*
 * Adapts a FootballGame to a Kotlin no-argument function whose invoke calls the game's share
 * method and returns null.
 */
package yo.app.football;

import kotlin.jvm.functions.Function0;

public final class RestartGameAction implements Function0 {
    public final FootballGame game;

    public RestartGameAction(FootballGame game) {
        this.game = game;
    }

    @Override
    public final Object invoke() {
        this.game.share();
        return null;
    }
}
