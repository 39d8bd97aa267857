/*
 * Checks which index Playlist.next and previous leave for each repeat and shuffle mode. The
 * playlists are built directly from generated file URLs, without a context, and modes are set by
 * assigning the public fields.
 */
package com.evronor.thuglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** Which track next() and previous() move to under the shuffle and repeat modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	@Test
	public void inOrderRepeatOffStopsAtTheEndAllTracksWrapsOneTrackStays() {
		Playlist playlist = playlist(3);
		// One automatic next gives index 0, and previous at index 0 stays there while repeat is
		// off.
		playlist.next(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		playlist.next(Playlist.AdvanceMode.AUTOMATIC);
		// Past the last track with repeat off, the index becomes -1.
		assertEquals(-1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		playlist.next(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps track 2 on an automatic advance. A manual next still moves on, wrapping
		// from 2 to 0.
		playlist.next(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceMode.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOncePerRound() {
		Playlist playlist = playlist(6);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		Set<Integer> round = new HashSet<>();
		round.add(2);
		int[] played = new int[6];
		played[0] = 2;
		for (int i = 1; i < 6; i++) {
			// A manual pick of an unplayed track in the middle of a round must not lead to a
			// repeat later in that round.
			if (i == 3) {
				// the user picks a track that this round has not played yet
				for (int track = 0; track < 6; track++) {
					if (!round.contains(track)) {
						playlist.setCurrentIndex(track);
						break;
					}
				}
			} else {
				playlist.next(Playlist.AdvanceMode.AUTOMATIC);
			}
			played[i] = playlist.getCurrentIndex();
			assertTrue("played twice: " + played[i], round.add(played[i]));
		}
		// Previous goes back along the order actually played. A manual next then returns to
		// played[5] instead of drawing a new track.
		playlist.previous();
		assertEquals(played[4], playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceMode.MANUAL);
		assertEquals(played[5], playlist.getCurrentIndex());

		round.clear();
		// The second round must again give six distinct tracks.
		for (int i = 0; i < 6; i++) {
			playlist.next(Playlist.AdvanceMode.AUTOMATIC);
			assertTrue("played twice in the second round", round.add(playlist.getCurrentIndex()));
		}
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// Once a round is complete, repeat off ends playback with -1.
		playlist.next(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(-1, playlist.getCurrentIndex());
	}

	private static Playlist playlist(int tracks) {
		String[] files = new String[tracks];
		String[] types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "http://localhost:8015/files/track" + i + ".mp3";
			types[i] = "file";
		}
		// The URLs also serve as titles and descriptions; every track has the type "file".
		return new Playlist.PlaylistExpander("id", "name").addTracks(files, files, files, types).build();
	}
}
