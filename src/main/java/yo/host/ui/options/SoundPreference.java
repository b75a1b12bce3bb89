/*
 * Implements a preference row with a volume seek bar that plays a rain sample as a preview.
 * Touching the bar creates a SoundManager and a SoundEffect on first use, enables the effect and
 * starts a timer, and when the timer ticks it disables the effect. Each progress change sets the
 * stream volume at once, and storedProgress carries the value while no bar is bound and across
 * rebinds. The owner calls releaseAudio to free the sound, and removal also tears down the timer.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.sound.SoundEffect;
import app.sound.SoundManager;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.time.MinuteTimer;

import yo.app.R;

public class SoundPreference extends Preference {
	private SoundManager audioStream;
	private SeekBar seekBar;
	private TextView soundNameView;
	private SoundEffect sound;
	private MinuteTimer ticker;
	/**
	 * Progress used while no seek bar is bound; a rebind first copies the old bar's progress into
	 * it.
	 */
	private int storedProgress = 0;
	/**
	 * Touching the bar starts the preview. Every progress change, including one set in code,
	 * updates the volume.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			startPlayback();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			updateVolume();
		}
	};
	// Stops the preview sound when the ticker fires
	private EventListener<Event> tickListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (sound != null) sound.setEnabled(false);
		}
	};

	public SoundPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SoundPreference(Context context) {
		super(context);
	}

	/**
	 * Does nothing until playback has created the stream; progress is divided by 100, so 40 gives
	 * a volume of 0.4.
	 */
	private void updateVolume() {
		if (audioStream == null) return;
		float volume = seekBar.getProgress() / 100f;
		audioStream.setVolume(volume);
	}

	/**
	 * The stream and effect are created only once and kept until releaseAudio. The volume is
	 * applied right after the stream is created, so the preview starts at the bar's level. This is
	 * reached only from the bar listener or from setProgressAndPlay with a bound bar, so the
	 * ticker created in onBindViewHolder already exists.
	 */
	private void startPlayback() {
		if (audioStream == null) {
			audioStream = new SoundManager(getContext(), "sound");
			updateVolume();
		}
		
		if (sound == null) {
			sound= new SoundEffect(audioStream, "yolib/rain_universal1.ogg");
			sound.setMasterVolume(0.6f);
		}
        sound.setEnabled(true);

		ticker.start();
	}

	/**
	 * Disables the effect before disposing it and clears both fields, so a second call does
	 * nothing and the next touch creates new audio.
	 */
	public void releaseAudio() {
		if (sound != null) {
            sound.setEnabled(false);
            sound.dispose();
            sound = null;
        }
		if (audioStream != null) {
			audioStream.dispose();
			audioStream = null;
		}
	}

	/**
	 * A bound seek bar wins over storedProgress.
	 */
	public int getProgress() {
		return seekBar == null ? storedProgress : seekBar.getProgress();
	}

	/**
	 * Only records the value and does not move a bound bar.
	 */
	public void setStoredProgress(int progress) {
		if (this.storedProgress == progress) return;
		this.storedProgress = progress;
	}

	/**
	 * Playback starts only when a bar is bound and its progress actually changes; moving the bar
	 * also sets the volume through the listener.
	 */
	public void setProgressAndPlay(int progress) {
		setStoredProgress(progress);
		if (seekBar != null) {
			if (seekBar.getProgress() == progress) return;
			seekBar.setProgress(progress);
			startPlayback();
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		View view = holder.itemView;
		if (this.seekBar != null) {
			this.storedProgress = this.seekBar.getProgress();
			this.seekBar.setOnSeekBarChangeListener(null);
		}
		this.seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		this.seekBar.setProgress(this.storedProgress);
		this.seekBar.setOnSeekBarChangeListener(this.seekBarListener);
		this.seekBar.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves key events to the seek bar's default handling.
                return false;
			}
		});

		this.soundNameView = (TextView) view.findViewById(R.id.soundName);
		this.soundNameView.setText(getTitle());
		
		// Each bind creates a new ticker wired to tickListener.
		this.ticker = new MinuteTimer(5000L, 1);
		this.ticker.onTick.addListener(this.tickListener);
	}

	@Override
	protected void onPrepareForRemoval() {
		super.onPrepareForRemoval();
		
		releaseAudio();
		
		if (this.ticker != null) {
			this.ticker.onTick.removeListener(this.tickListener);
			this.ticker.stop();
			this.ticker = null;
		}
	}
}
