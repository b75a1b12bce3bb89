package app.core.script;

/**
 * A script that plays sounds over time; it ends on its own by calling finish().
 */
public abstract class SoundScript extends Script {
}
