/*
 * Display container that adds the given texture sprite as a child when built and returns it from
 * getBody.
 */
package yo.lib.gl.stage.sky.lightening;

import app.gl.TextureSprite;

import rs.lib.mp.display.DisplayObjectContainer;

public class Lightening extends DisplayObjectContainer {

    private TextureSprite myBody;

    public Lightening(TextureSprite body) {

        myBody = body;

        addChild(body);
    }


    public TextureSprite getBody() {
        return myBody;
    }
}
