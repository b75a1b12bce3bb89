/*
 * Holds one colour that a dog body can take as its tint.
 */
package yo.lib.gl.town.dog;

public class DogStyle {
   public int color = 0;

   public DogStyle(int color) {
      this.color = color;
   }
}
