/*
 * Carries a font name and a point size for lookup; the single constructor sets both fields, and
 * the nested Companion singleton has no members.
 */
package rs.lib.mp.cache;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FontSpec {
    private String name;
    /**
     * The initializer value 22 is always replaced by the constructor argument.
     */
    private int size = 22;

   public final String getName() {
        return name;
    }

    public final int getSize() {
        return size;
    }

    public FontSpec(String fontName, int size) {
        this.name = fontName;
        this.size = size;
    }

    public static final FontSpec.Companion Companion = new FontSpec.Companion((DefaultConstructorMarker)null);

   public static final class Companion {
       private Companion() {
       }

       public Companion(DefaultConstructorMarker marker) {
           this();
       }
   }
}
