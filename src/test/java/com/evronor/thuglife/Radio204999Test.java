/*
 * Tests what text the Radio204999 screen shares. Each test opens the activity through Robolectric
 * and has the rig deliver the services it started, so AudioService has its start commands before
 * any assertion. A share is then triggered from a row's context menu or from the options menu.
 * sharedText reads the ACTION_SEND intent the screen started; it takes that intent off the
 * started-activity queue, so each share must be read before the next one is triggered.
 */
package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Radio204999 (Underground Mixtapes): sharing a track and what is playing. */
@RunWith(RobolectricTestRunner.class)
public class Radio204999Test {

	@Rule
	public final ScreenRig rig = new ScreenRig();

	/**
	 * The screen is set up and made visible, and then its started services are delivered, so the
	 * player's state matches what the screen asked for on start.
	 */
	private Radio204999 open(Intent intent) {
		Radio204999 screen = Robolectric.buildActivity(Radio204999.class, intent).setup().visible().get();
		rig.runStartedServices();
		return screen;
	}

	/** Long-presses a row and taps the entry of the given context menu group. */
	private void contextMenu(Radio204999 screen, int position, int group) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The long click must report that it was handled, or the test fails here. Idling the main
		// looper afterwards lets the context menu dialog show.
		assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		// The context menu appears as an AlertDialog whose list items are MenuItems, so the entry
		// is picked by group id rather than by position; the first entry in the group wins.
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (((MenuItem) entries.getItemAtPosition(i)).getGroupId() == group) {
				shadowOf(entries).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no entry in the menu belongs to the requested group.
		fail("no context menu entry of group " + group);
	}

	private String sharedText(Radio204999 screen) {
		// getNextStartedActivity removes the intent from the queue, so a second call without a new
		// share returns a different intent or none.
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("text/plain", shared.getType());
		return shared.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void sharesATrackFromItsContextMenu() {
		Radio204999 screen = open(new Intent(rig.app, Radio204999.class));

		// Row 2 is a remote file, so its title and full URL are both shared.
		contextMenu(screen, 2, 4);
		assertEquals("Listening to Loyalty http://localhost:8015/files/loyalty.mp3", sharedText(screen));

		// An asset's uri means nothing to the receiver: only its title is shared.
		contextMenu(screen, 1, 4);
		assertEquals("Listening to Intro", sharedText(screen));
	}

	@Test
	public void sharesWhatIsPlayingFromTheOptionsMenu() {
		Radio204999 screen = open(new Intent(rig.app, Radio204999.class));
		// A plain start plays right away, so the options-menu share describes the stream that is
		// playing.
		assertTrue(rig.audioService.isPlaying());

		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Eastside Radio http://localhost:8015/eastside/stream", sharedText(screen));
	}

	@Test
	public void sharesTheAppWhenNothingIsPlayingOrSelected() {
		// With the fromNotification extra the screen starts nothing playing, as isStopped
		// confirms. The share then falls back to the app's name alone.
		Radio204999 screen = open(new Intent(rig.app, Radio204999.class).putExtra("fromNotification", true));
		assertTrue(rig.audioService.isStopped());

		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Thug Life Radio", sharedText(screen));
	}
}
