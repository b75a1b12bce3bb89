package rs.lib.gl.display;

/**
 * The layout container under the name some of its users give it.
 */
public class GlDisplayObjectContainer extends Container {
}
