package yo.app.hud.header;

import app.gl.TextureSprite;

import rs.lib.gl.button.Button2;

/**
 * A round icon button of the HUD; the skin gives it its round container and its refresh icon.
 */
public class HeaderIconButton extends Button2 {
    public TextureSprite containerIcon;
    public TextureSprite refreshIcon;

    @Override
    protected void doInit() {
        super.doInit();
        if (containerIcon != null) {
            addChildAt(containerIcon, 0);
        }
        if (refreshIcon != null) {
            setContent(refreshIcon);
        }
    }
}
