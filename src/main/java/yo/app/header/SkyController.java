package yo.app.header;

/**
 * The screen's controller of the sky; the phone and tablet screens have none.
 */
public class SkyController {
}
