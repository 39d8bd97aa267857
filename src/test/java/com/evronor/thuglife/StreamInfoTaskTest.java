/*
 * Runs StreamInfoTask against a station server on a system-chosen port, with port 0 read back
 * through getPort, and checks the parsed status fields or the null result.
 */
package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

	private StationServer server;

	@Before
	public void startStation() throws Exception {
		server = new StationServer(0).start();
	}

	@After
	public void stopStation() {
		server.stop();
	}

	private StreamInfo load(String uri) throws Exception {
		// Starting from StreamInfo.empty() means a null afterwards shows the callback delivered
		// null, rather than never having run.
		final AtomicReference<StreamInfo> delivered = new AtomicReference<StreamInfo>(StreamInfo.empty());
		StreamInfoTask task = new StreamInfoTask(info -> delivered.set(info));
		// get waits up to 10 seconds for the background work, and the idle then runs the callback
		// posted to the main looper.
		task.execute(uri).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return delivered.get();
	}

	@Test
	public void readsTheStationsStatusPageBesideTheStream() throws Exception {
		StreamInfo info = load("http://localhost:" + server.getPort() + "/westside/stream");

		assertEquals(1, info.status);
		assertEquals(0, info.currentListeners);
		assertEquals(500, info.maxListeners);
		assertEquals(128, info.bitrate);
		// The title rotates among four names, so only membership in that set is checked.
		assertTrue(info.getTitle(), Arrays.asList("Westside Story", "Sunset Cruise", "Pacific Nights", "Low Rider Blues")
				.contains(info.getTitle()));
	}

	@Test
	public void reportsNullWhenTheStreamHasNoStatusPage() throws Exception {
		assertNull(load("http://localhost:" + server.getPort() + "/files/hustle.mp3"));
	}
}
