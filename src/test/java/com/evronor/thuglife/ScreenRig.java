package com.evronor.thuglife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

/**
 * What the screen tests share: the station stand-in on the port the track arrays name, AudioService bound as the
 * screens bind it (ShadowMediaPlayer playing every source), and Android's delivery of the services a screen starts.
 */
final class ScreenRig extends ExternalResource {

	final Application app = RuntimeEnvironment.getApplication();
	AudioService audioService;
	private StationServer station;
	private final Duration idleStep;

	ScreenRig() {
		this(Duration.ZERO);
	}

	/** idleStep: how far the main looper's clock moves after each delivery. */
	ScreenRig(Duration idleStep) {
		this.idleStep = idleStep;
	}

	@Override
	protected void before() throws IOException {
		try {
			station = new StationServer(8015).start();
		} catch (BindException e) {
			// the port's stand-in is already serving (another build on this machine)
		}
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent()));
	}

	@Override
	protected void after() {
		if (station != null) {
			station.stop();
		}
	}

	/**
	 * Delivers what the screens started, as Android would, until nothing more is started: AudioService gets its
	 * commands, a playlist manager runs its job; the main looper is idled after each. Returns every started intent, in
	 * order, those for other services undelivered.
	 */
	List<Intent> runStartedServices() {
		List<Intent> started = new ArrayList<>();
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			started.add(intent);
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (name.endsWith("_PlaylistManager")) {
				try {
					Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
							.create().handleIntent();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
		}
		return started;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(idleStep);
	}
}
