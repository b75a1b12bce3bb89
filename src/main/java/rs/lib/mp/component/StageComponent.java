package rs.lib.mp.component;

import rs.lib.mp.display.Stage;

public class StageComponent {

  private final Stage stage;

  protected final Stage getStage() {
    return this.stage;
  }

  /**
   * Does nothing here, so subclasses override it for their per-update work.
   */
  public void update() {
  }

  /**
   * Called when the stage is disposed; nothing to release here.
   */
  public void dispose() {
  }

  public StageComponent(Stage stage) {
    super();
      this.stage = stage;
  }
}
