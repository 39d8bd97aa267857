package com.evronor.thuglife;

/**
 * How a track is played: a file streamed over HTTP (STREAM, also the player type preference's
 * default), a live radio stream that never ends (LIVE_STREAM), or a file in the app's assets
 * (ASSET).
 */
public enum PlayerType {
	STREAM,
	LIVE_STREAM,
	ASSET;

	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}
}
