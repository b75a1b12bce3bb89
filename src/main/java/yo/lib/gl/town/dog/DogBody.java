/*
 * Gives a dog its armature body and its colour. The static block sets WHITE=0, BLACK=1 and
 * STYLE_COUNT=2. The first DogBody built fills the shared style table. randomise picks a colour,
 * and buildArmature mirrors each armature and tints the "Profile" one. The tint uses whatever
 * color holds at build time, so it is still -1 unless randomise ran first.
 */
package yo.lib.gl.town.dog;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import rs.lib.mp.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.creature.ArmatureBody;

public class DogBody extends ArmatureBody {
   private static final int WHITE = 0;
   private static final int BLACK;
   private static DogStyle[] ourStyles = null;
   public static final String[] ARMATURE_NAMES;
   public static final String SIT = "Sit";
   private static int STYLE_COUNT;
   /**
    * -1 means no colour has been picked yet; randomise replaces it only while it is still -1.
    */
   public int color;

   /**
    * findBone must find the named bone, and its display must be a DisplayObject.
    */
   private void updateProfileJoint(Armature armature, String jointName) {
      ((DisplayObject)armature.findBone(jointName).getDisplay()).setColorLight(this.color);
   }

   private void updateStaticPose(Armature armature) {
      DisplayObject dob = (DisplayObject)armature.findBone("body").getDisplay();
   }

   @Override
   public Armature buildArmature(String armatureName) {
      Armature armature = this.armatureFactory.buildArmature(armatureName);
      DisplayObject display = armature.getDisplay();
      // Negating scaleX mirrors the armature: a scale of 1 becomes -1.
      display.setScaleX(display.getScaleX() * -1.0F);
      if (armatureName == "Profile") {
         this.updateProfile(armature);
      }

      return armature;
   }

   public DogBody(Dog dog, ArmatureFactory armatureFactory) {
      super(dog, armatureFactory);
      this.color = -1;
      // The table is built lazily and shared by every DogBody, with STYLE_COUNT (2) entries at
      // indices WHITE and BLACK.
      if (ourStyles == null) {
         ourStyles = new DogStyle[STYLE_COUNT];
         ourStyles[0] = new DogStyle(15658734);
         ourStyles[1] = new DogStyle(3158064);
      }

   }

   /**
    * Tints the "BodyAll" bone and the twelve joints L11 to L43, three for each of four groups.
    */
   private void updateProfile(Armature armature) {
      this.updateProfileJoint(armature, "BodyAll");
      this.updateProfileJoint(armature, "L11");
      this.updateProfileJoint(armature, "L12");
      this.updateProfileJoint(armature, "L13");
      this.updateProfileJoint(armature, "L21");
      this.updateProfileJoint(armature, "L22");
      this.updateProfileJoint(armature, "L23");
      this.updateProfileJoint(armature, "L31");
      this.updateProfileJoint(armature, "L32");
      this.updateProfileJoint(armature, "L33");
      this.updateProfileJoint(armature, "L41");
      this.updateProfileJoint(armature, "L42");
      this.updateProfileJoint(armature, "L43");
   }

   public void randomise() {
      // pickRandom draws from the shared table, which is filled once any DogBody has been built.
      DogStyle style = RandomUtil.pickRandom(ourStyles);
      // Later calls keep the first colour, so a dog never changes colour through randomise.
      if (this.color == -1) {
         this.color = style.color;
      }

   }

   static {
      // Style indices follow WHITE; STYLE_COUNT ends as the number of styles
      int styleCount = 0 + 1;
      // With styleCount starting at 1, BLACK takes 1 and styleCount becomes 2, which becomes
      // STYLE_COUNT.
      BLACK = styleCount++;
      STYLE_COUNT = styleCount;
      ARMATURE_NAMES = new String[]{"Profile"};
   }
}
