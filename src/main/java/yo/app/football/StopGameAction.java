package yo.app.football;

import kotlin.jvm.functions.Function0;

/**
 * Function0 adapter; invoke calls game.highPrize and returns null.
 */
public final class StopGameAction implements Function0 {
    public final FootballGame game;

    public StopGameAction(FootballGame game) {
        this.game = game;
    }

    @Override
    public final Object invoke() {
        this.game.highPrize();
        return null;
    }
}
