/*
 * Adds one static part for each sign whose offset is non-zero, named by its one-based index.
 */
package app.landscape.windsock;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class SignsPart extends LandscapePart {
    private static final float[] signOffsets = new float[] {0.0F, 20.0F, 0.0F, 0.0F, 100.0F, 100.0F, 100.0F, 100.0F};

    public SignsPart() {
        for(int i = 0; i < signOffsets.length; ++i) {
            float offset = signOffsets[i];
            // A zero entry skips that sign. For example, the table creates sign2_mc at 20 and
            // sign5_mc to sign8_mc at 100, and skips sign1, sign3 and sign4.
            if (offset != 0.0F) {
                String path = "sign" + (i + 1) + "_mc";
                this.add(new StaticObjectPart(path, offset));
            }
        }

    }
}
