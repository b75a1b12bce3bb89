/*
 * Adapts a FootballGame to a Kotlin no-argument function whose invoke calls the game's landscape
 * method and returns null.
 */
package yo.app.football;

import kotlin.jvm.functions.Function0;

public final class ShowHintAction implements Function0 {
    public final FootballGame game;

    public ShowHintAction(FootballGame game) {
        this.game = game;
    }

    @Override
    public final Object invoke() {
        this.game.landscape();
        return null;
    }
}
