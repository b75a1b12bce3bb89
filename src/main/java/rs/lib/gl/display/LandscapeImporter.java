package rs.lib.gl.display;

/**
 * The layout container under the name landscapes, screens and sky boxes extend.
 */
public class LandscapeImporter extends Container {
}
