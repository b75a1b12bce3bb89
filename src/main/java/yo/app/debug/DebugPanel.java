/*
 * Builds and manages an on-screen row of debug buttons and a weather-picker dialog for the
 * landscape view. attach registers a Q-key listener and an options-change listener, then calls
 * updateVisibility, which builds the panel when it is first needed and shows or hides it according
 * to the debug settings. Button presses and key events do one of three things: post special-event
 * strings to the landscape, trigger random-landscape switching and downloads, or open the dialog.
 * A choice in the dialog rewrites the moment model's debug weather. detach removes the listeners
 * and releases the sound player.
 */
package yo.app.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.core.SystemContext;
import app.gl.KeyEventMessage;
import app.sound.SoundPoolPlayer;

import kotlin.Unit;

import app.weather.current.items.Sky2;

import rs.lib.gl.display.Container;
import rs.lib.gl.button.Button2;
import rs.lib.gl.button.Control;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.mp.Flags;
import rs.lib.mp.Task2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.CommonUtils;

import yo.activity.MainActivity;
import yo.app.AppController;
import yo.app.R;
import yo.app.header.LandscapeScreen;
import yo.host.HostManager;
import yo.host.options.DebugSettings;
import yo.host.widget2.ItemAdapter;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;
import yo.lib.model.repository.Options;

public class DebugPanel {
	private AppController host;
	private Container panel;

	/**
	 * Pressing the Q key has the same effect as the q button: the "q" special event is posted to
	 * the landscape.
	 */
	private EventListener keyListener = new EventListener<KeyEventMessage>() {
	    public void onEvent(KeyEventMessage e) {
	        if (e.getChange().getKeyCode() == KeyEvent.KEYCODE_Q) {
                DebugPanel.this.sendEventQ();
            }
	    }
	};
	/**
	 * Fires on every change of the read options and posts a refresh, so visibility is recomputed
	 * later on the host thread controller.
	 */
	private EventListener configListener = new SpawnAction();

	/**
	 * Options-change listener; refresh is reached only through a posted DebugAction, never
	 * directly from onEvent.
	 */
	class SpawnAction implements EventListener<Event> {
	    public void onEvent(Event e) {
	        DebugPanel.this.host.getThreadController().post(new DebugAction(this));
	    }

	    private Unit refreshPanel() {
	        updateVisibility();
	        return null;
        }

	    /**
	     * Returns null as its Unit value; DebugAction hands this back as the result of its invoke.
	     */
	    public Unit refresh() {
	        refreshPanel();
	        return null;
	    }
	}

	/**
	 * Updates the landscape controller only while the host has a tutorial task; when there is none
	 * it returns without doing anything.
	 */
	private EventListener tutorialListener = new EventListener<Event>() {
	    public void onEvent(Event event) {
	        if (DebugPanel.this.host.tutorialTask == null){
		        return;
	        } else {
		        DebugPanel.this.host.getLandscapeController().getController().update();
		        return;
	        }
	    }
	};
	/**
	 * Bound to the pr button; the dialog is opened through a posted DebugCloseAction instead of
	 * inside the press handler.
	 */
	private EventListener<Event> optionsListener = (Event event) -> {
        onOptionsChanged(event);
    };

	private void onOptionsChanged(Event event) {
	    SystemContext.requireInstance().controller.post(new DebugCloseAction(DebugPanel.this));
    }

    /**
     * Bound to the a button.
     */
    private EventListener spawnAirplaneListener = new EventListener<Event>() {
	    public void onEvent(Event e) {
	        DebugPanel.this.spawnAirplane();
	    }
	};
	/**
	 * Bound to the b button.
	 */
	private EventListener onSpawnListener = new EventListener<Event>() {
	    public void onEvent(Event e) {
	        DebugPanel.this.onSpawnAirplane();
	    }
	};
	/**
	 * The q, w and e listeners back the buttons with the same labels, and each posts the matching
	 * special event through sendSpecialEvent.
	 */
	private EventListener qListener = new EventListener<Event>() {
	    public void onEvent(Event e) {
	        DebugPanel.this.sendEventQ();
	    }
	};
	private EventListener wListener = new EventListener<Event>() {
	    public void onEvent(Event e) {
	        DebugPanel.this.sendEventW();
	    }
	};
	private EventListener eListener = new EventListener<Event>() {
	    public void onEvent(Event e) {
	        DebugPanel.this.sendEventE();
	    }
	};
	/**
	 * Sends "r" straight to the landscape on the calling thread, whereas sendSpecialEvent posts
	 * its event.
	 */
	private EventListener rListener = new EventListener<Event>() {
	    public void onEvent(Event e) {
	        DebugPanel.this.host.getStageView().view.yostage.getLandscape().specialEvent("r");
	    }
	};
	/**
	 * Created in updateVisibility in the same branch that builds the panel, and released in
	 * detach; it is null before the panel exists and after detach.
	 */
	private SoundPoolPlayer monitorPanel;
	private String seasonName;
	private boolean enabled = false;

	public DebugPanel(AppController host) {
        this.host = host;
		seasonName = "seagull1";
	}

	/**
	 * Fires the spawnAirplane special event at once, then posts a task that schedules the next
	 * random-landscape download worker with zero delay.
	 */
	private void spawnAirplane() {
		this.host.getStageView().view.yostage.getLandscape().specialEvent("spawnAirplane");
		SystemContext.requireInstance().controller.post(new Task2() {
			@Override
			public void run() {
			    HostManager.getInstance().getSessionHelper().getRandomLocations().scheduleNextDownloadWorker(0L);
			}
		});
	}
	
	/**
	 * Posts the shared ClearDebugAction, which switches the random landscape only if the current
	 * one has been seen.
	 */
	private void onSpawnAirplane() {
		this.host.getStageView().view.yostage.getLandscape();
		SystemContext.requireInstance().controller.post(ClearDebugAction.INSTANCE);
	}
	
	/**
	 * Places the buttons in a horizontal row in the order pr, a, b, q, w, e. Spacing and padding
	 * are multiplied by the display scale, so at scale 2 they become 10 and 20.
	 */
	private Container buildPanel() {
		float scale = this.host.getStageView().getRootView().getDisplayController().scale;
			
		HorizontalLayout layout = new HorizontalLayout();
		layout.setSpacing(5 * scale);
		layout.setJustify(7);
		layout.setPadding(10 * scale);

		Container panel = new Container(layout);
		panel.name = "Debug Panel";
		
		Button2 b = new Button2();
		b.init();
		b.getOrCreateLabel().setText("pr");
		b.setAlignment(Button2.ALIGN_CENTER);
		b.onPress.addListener(this.optionsListener);
		panel.addChild(b);

		b = new Button2();
		b.init();
		b.getOrCreateLabel().setText("a");
		b.setAlignment(Button2.ALIGN_CENTER);
		b.onPress.addListener(this.spawnAirplaneListener);
		panel.addChild(b);

        b = new Button2();
        b.init();
        b.getOrCreateLabel().setText("b");
        b.setAlignment(Button2.ALIGN_CENTER);
        b.onPress.addListener(this.onSpawnListener);
        panel.addChild(b);

		b = new Button2();
		b.init();
		b.getOrCreateLabel().setText("q");
		b.setAlignment(Button2.ALIGN_CENTER);
		b.onPress.addListener(this.qListener);
		panel.addChild(b);

        b = new Button2();
        b.init();
        b.getOrCreateLabel().setText("w");
        b.setAlignment(Button2.ALIGN_CENTER);
        b.onPress.addListener(this.wListener);
        panel.addChild(b);

        b = new Button2();
        b.init();
        b.getOrCreateLabel().setText("e");
        b.setAlignment(Button2.ALIGN_CENTER);
        b.onPress.addListener(this.eListener);
        panel.addChild(b);

		return panel;
	}

	private void sendEventE() {
		sendSpecialEvent("e");
	}
	
	/**
	 * Unit-returning wrapper, so that onDebugKey can pass a result back through DebugCloseAction.
	 */
	private Unit showWeatherDialog() {
		showWeatherDialog2();
		return null;
	}

	/**
	 * Reads the chosen item through the list's own adapter at pos. Choosing default sets the debug
	 * sky's errorStatus to notProvided and leaves its state as it was. Any other code clears
	 * errorStatus, fills a null precipitation mode with snow and sets the state; for example,
	 * heavy gives state heavy and mode snow if no mode was set. The weather controller is then
	 * invalidated in a task posted to the host thread controller.
	 */
	private void onWeatherItemClick(ListView listView, AdapterView<?> listAdapter, View view, int pos, long id) {
		ListAdapter adapter = listView.getAdapter();
		ItemAdapter.Item item = (ItemAdapter.Item) adapter.getItem(pos);
		String code = item.code;
		MomentModel momentModel = this.host.getModel().getMomentModel();
		MomentWeatherController wc = momentModel.weatherController;
		Sky2 weather = wc.getDebugWeather().sky;
		boolean isDefault = CommonUtils.safeEquals(code, "default");
		weather.errorStatus = isDefault ? "notProvided" : null;
		if (!isDefault) {
			if (weather.precipitation.mode == null) weather.precipitation.mode = "snow";
			weather.state.setValue(code);
		}
		this.host.getThreadController().post(new Task2() {
			@Override
			public void run() {
		        wc.invalidate();
			}
		});
	}
	
	private void sendEventQ() {
		sendSpecialEvent("q");
	}

	/**
	 * The panel appears only when both the debug panel setting and verbose logging are on. It is
	 * built and added to the HUD once, the first time it is shown, and after that is only toggled.
	 * Hiding it also invalidates the landscape screen. If the panel was never built, the hide
	 * branch returns without doing anything.
	 */
	private void updateVisibility() {
	    LandscapeScreen screen = this.host.getStageView().view;
	    if (DebugSettings.isPanelVisible() && Flags.verboseLogEnabled) {
            if (this.panel == null) {
                this.panel = buildPanel();
                this.monitorPanel = new SoundPoolPlayer(this.host.getSoundManager());
                screen.getHud().addChild(this.panel);
            }
            this.panel.setVisible(true);
        }
        else {
	        Control control = this.panel;
	        if(control == null) return;
	        control.setVisible(false);
	        screen.invalidate();
        }
    }

	/**
	 * Posts to the host thread controller, so the landscape receives the event later instead of
	 * during the caller's handler; the event string is captured by the task.
	 */
	private void sendSpecialEvent(final String event) {
		this.host.getThreadController().post(new Task2() {
			@Override
			public void run() {
				DebugPanel.this.host.getStageView().view.yostage.getLandscape().specialEvent(event);
			}
		});
	}
	
	private void sendEventW() {
		sendSpecialEvent("w");
	}

	/**
	 * The key listener is added only when the activity is a MainActivity, while the options
	 * listener is always added. updateVisibility runs at once so that the panel matches the
	 * current settings without waiting for an options change.
	 */
	public void attach() {
        if (this.host.getActivity() instanceof MainActivity) {
	        MainActivity ma = (MainActivity) this.host.getActivity();
	        if (ma == null) return;
	        ma.keyEventSignal.addListener(keyListener);
	    }
		Options.getRead().onChange.addListener(configListener);
		updateVisibility();
	}

	/**
	 * Mirrors attach: the key listener is removed only if it is registered. The panel itself stays
	 * in the HUD; only the sound player is released and cleared.
	 */
	public void detach() {
		Activity activity = this.host.getActivity();
        if (activity instanceof MainActivity) {
            MainActivity ma = (MainActivity) activity;
            if (ma.keyEventSignal.hasListener(keyListener)){
                ma.keyEventSignal.removeListener(keyListener);
            }
        }
		Options.getRead().onChange.removeListener(configListener);
		if (this.monitorPanel != null) {
			this.monitorPanel.release();
			this.monitorPanel = null;		
		}
	}

	/**
	 * Null until updateVisibility has built the panel.
	 */
	public Container getPanel() {
		return this.panel;
	}

	/**
	 * Inflates a list layout, fills it with the four weather codes default, light, regular and
	 * heavy, and shows it in an AlertDialog. A click passes the list itself to onWeatherItemClick,
	 * so the item is fetched from that list's adapter.
	 */
	public void showWeatherDialog2() {
		Context context = this.host.getContext();

		View listLayout = ((LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_list_layout,null);
		ListView list = (ListView)listLayout.findViewById(R.id.list);

		int layoutResourceId = R.layout.dummy_list_item;
		int textViewResourceId = R.id.dummy_list_item;
		ListAdapter adapter = new ItemAdapter(context, layoutResourceId, textViewResourceId, 
				new ItemAdapter.Item[] {
			    new ItemAdapter.Item("default", "default"),
				new ItemAdapter.Item("light", "light"),
				new ItemAdapter.Item("regular", "regular"),
				new ItemAdapter.Item("heavy", "heavy") 
			});
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, pos, id) -> {
            DebugPanel.this.onWeatherItemClick(list, parent, view, pos, id);
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(listLayout);
		AlertDialog d = builder.create();
		d.show();
	}

    /**
     * Reached through the posted DebugCloseAction; returns null after the dialog is shown.
     */
    public Unit onDebugKey() {
        showWeatherDialog();
        return null;
    }
}
