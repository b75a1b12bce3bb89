/*
 * Shows a small button naming the weather source, either the selected station or the provider,
 * with an antenna image. Pressing the button opens the weather link's URL with an ACTION_VIEW
 * intent. The button is built in the constructor, so it exists before attach. doAttach and
 * doDetach add and remove the press listener, and update refreshes the label, image, enabled state
 * and visibility from the host's moment model. The press handler reads the link again at press
 * time and posts openUrl to the system controller.
 */
package yo.lib.gl.ui.inspector.classic;

import android.content.Intent;
import android.net.Uri;

import app.core.DebugLog;
import app.core.SystemContext;
import app.gl.GlStage;
import app.gl.TextureSprite;

import kotlin.Unit;

import app.weather.current.CurrentWeather;
import app.weather.current.WeatherServices;
import app.weather.current.items.Link;
import app.main.stage.WeatherSession;

import rs.lib.gl.button.Button2;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.Station;

public class ProviderLine extends TabletInspectorLine {

    private Button2 myButton;

    private TextureSprite myAntennaImage;

    /**
     * Does nothing when the host isn't interactive or the weather has no link. The URL comes from
     * the link at press time, not from the one update showed.
     */
    private EventListener<Event> onAction = (event) -> {
        if (!myHost.isInteractive()) {
            return;
        }
        Link link = myHost.getMomentModel().weather.link;
        if (link == null) {
            return;
        }
        String url = link.getUrl();

        SystemContext systemContext = SystemContext.requireInstance();
        systemContext.controller.post(() -> openUrl(url));
    };

    public ProviderLine() {
        float density = GlStage.Companion.getInstance().getUiManager().scale;
        myButton = new Button2();
        myButton.name = "yo-transparent-button";
        myButton.init();
        myButton.touchEnabled = true;
        myButton.setAlignment(Button2.ALIGN_LEFT);
        myButton.setAlphaKey("alpha");
        myButton.setColorKey("color");
        
        // Padding of one density unit per side and a zero minimum size keep the button compact,
        // while minTouchHeight keeps the touch target 50 density units tall.
        myButton.setPaddingTop(density);
        myButton.setPaddingBottom(density);
        myButton.setPaddingLeft(density);
        myButton.setPaddingRight(density);
        
        myButton.setMinHeight(0);
        myButton.setMinWidth(0);
        myButton.minTouchHeight = density * 50;
    }

    /**
     * The Unit return type fits the lambda posted in onAction, and the method returns null on both
     * paths. NEW_TASK lets startActivity run from a context that is not an Activity.
     */
    static Unit openUrl(String url) {
        if (url == null) {
            DebugLog.logSevere("url missing");
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data = Uri.parse(url);
        intent.setData(data);
        SystemContext systemContext = SystemContext.requireInstance();
        systemContext.getContext().startActivity(intent);
        
        return null;
    }

    /**
     * Loads the antenna region on first use and caches it, so later updates reuse one sprite whose
     * filtering was set once.
     */
    private TextureSprite requestAntennaImage() {
        if (myAntennaImage == null) {
            myAntennaImage = WeatherSession.current().task.getRegion("antenna");
            myAntennaImage.setFiltering(1);
        }
        return myAntennaImage;
    }
    
    private void setImage(TextureSprite image) {
        myButton.setContent(null);
        if (image == null) {
            return;
        }
        myButton.setContent(image);
        myButton.validate();
    }

    @Override
    public void doAttach() {
        myButton.onPress.addListener(onAction);
        myButton.fontStyle = myHost.smallFontStyle;
    }

    @Override
    public void doDetach() {
        myButton.onPress.removeListener(onAction);
	}
	
	@Override
	public DisplayObject getView() {
		return myButton;
	}

	@Override
	public void update() {
        MomentModel momentModel = myHost.getMomentModel();
        CurrentWeather weather = momentModel.weather;
        Station station = momentModel.location.getSelectedInfo().getStation();
        
        // The row is hidden when there is no weather or isLoaded() is true; the label and image
        // then keep their last values.
        boolean showUI = weather.hasWeather && !weather.isLoaded();

        if (showUI) {
			String providerId = weather.sourceId;
			Link link = weather.link;
			String url = link != null ? link.getUrl(): null;
			// A button without a URL is disabled, which matches onAction doing nothing without a
			// link.
			myButton.setEnabled(url != null);
            String title = null;

            // The title is chosen in this order: the station name when a station is selected and
            // the weather has no original, otherwise the provider name for sourceId, otherwise the
            // translated "Unknown".
            if (station != null && !weather.hasOriginal()) {
                title = station.getName();
            } else {
                if (providerId != null) {
                    title = WeatherServices.getProviderName(providerId);
                }
            }

            if (title == null) {
				title = LocaleStrings.translate("Unknown");
            }

            myButton.getOrCreateLabel().setText(title);

            TextureSprite image = requestAntennaImage();
            myButton.setContent(image);
            myButton.validate();
		}
		
		myButton.setVisible(showUI);
	}
}
