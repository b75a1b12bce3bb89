package yo.lib.gl.stage.model;

/**
 * Tag interface for landscape models.
 */
public interface ILandscapeModel {

}
