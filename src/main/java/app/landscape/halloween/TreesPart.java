/*
 * Adds eight static tree parts, named tree1 through tree8, each at distance 900 and set to show
 * snow in winter.
 */
package app.landscape.halloween;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class TreesPart extends LandscapePart {
    public TreesPart()
    {
        super("trees");
        for(int i = 0; i < 8; i++)
        {
            String alias = "tree" + (i+1);
            StaticObjectPart part = new StaticObjectPart(alias, 900f);
            part.snowInWinter = true;
            add(part);
        }
    }

}
