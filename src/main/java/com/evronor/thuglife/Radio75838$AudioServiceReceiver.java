package com.evronor.thuglife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Broadcast receiver that receives updates from the AudioService.
 * <p>
 * Listens for the following broadcasts:
 * <ul>
 * <li>STATE_CHANGED to update the controls for the new player state.
 * <li>POSITION_CHANGED to update the seek bar and the time text.
 * <li>NOW_PLAYING_TEXT_CHANGED to update the title text.
 * <li>TRACK_CHANGED (ignored).
 * <li>ERROR to show the error message as the title text.
 * </ul>
 */
public class Radio75838$AudioServiceReceiver extends BroadcastReceiver {
    
	final Radio75838 radio;
	
	public Radio75838$AudioServiceReceiver(Radio75838 outer) {
		radio = outer;
	}
	
	/**
	 * A null or unknown name gives null, so a bad extra is ignored instead of throwing.
	 */
	private static AudioService.PlaybackState toPlayerState(String name) {
		if (name == null) {
			return null;
		}
		try {
			return AudioService.PlaybackState.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	
		String action = intent.getAction();
		
		// Every broadcast is ignored unless the service holds this activity's playlist, so
		// playback from another screen leaves these controls alone.
		if (radio.isPlayingThisPlaylist()) {
			if ("com.evronor.thuglife.broadcast.STATE_CHANGED".equals(action)) {
				
				String stateName = intent.getStringExtra("com.evronor.thuglife.extra.STATE"); 
				int playerType = intent.getIntExtra("com.evronor.thuglife.extra.PLAYER_TYPE", 0);
				
				AudioService.PlaybackState state = toPlayerState(stateName);
				if (state != null) {
				switch (state) { 
	        	// While playing, the progress ticker is stopped; it only runs while paused.
	        	case Playing:	  		

	        		radio.updateNowPlaying();                        		
	            	radio.updatePlayPauseButtons(true);
					radio.stopProgressTicker();
					
					break;
	        	case Paused:
	        		
	        		radio.updatePlayPauseButtons(false);
	        		radio.startProgressTicker();
	        		
	        		break;
	        		
	        		
	        	case Stopped:
		        	
	        		radio.resetSeekBar();
		    		
		    		radio.updatePlayPauseButtons(false);
					radio.stopProgressTicker();
		    		
		    		// clear the now playing info while stopped
		    		if (radio.statusText != null
		    				&& !radio.statusText.equals(radio.getString(R.string.no_track))) {
			    		radio.setTitleText("");
		    		}
		    		
		    		break;
		        	
	        	case Preparing:	
		        	
		        	// show the play state of the current track
		        	if (radio.audioService != null) {
		    			radio.setTitleText(radio.audioService.getNowPlayingText());
		    		}
		    		
		    		radio.updatePlayPauseButtons(true);
					radio.stopProgressTicker();
		    		
		    		// clear the seek bar while preparing
		    		if (radio.seekBar != null) {
		    			radio.seekBar.setProgress(0);
		    		}
		    		
		    		// clear the time text while preparing
		    		radio.setTimeText("0:00");
		    		break;
	        	default:
	        		break;
				}    	      
				}
				
				// The list is redrawn after every state broadcast, including unknown states.
				BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}               
			} else if ("com.evronor.thuglife.broadcast.POSITION_CHANGED".equals(action)) {

				if (radio.seekBar != null) { 
					// if there is a seek bar
	            	int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
	            	radio.seekBar.setProgress(position);
		    		String timeText = TimeFormat.format(position); 
		    		radio.setTimeText(timeText);
	        	} else {				
	        		// update the time text
	            	int position = intent.getIntExtra("com.evronor.thuglife.extra.SEEK_POSITION", 0);
		    		String timeText = TimeFormat.format(position); 
		    		radio.setTimeText(timeText);
				}
			} else if ("com.evronor.thuglife.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {


				// update the title text with the new now playing text
				String statusText = intent.getStringExtra("com.evronor.thuglife.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track text. Once the service is stopped, any other
				// title is cleared to "", matching the Stopped case.
				if (statusText == null || statusText.length() == 0) {					
					statusText = radio.getString(R.string.no_track);
				} else if (radio.audioService != null) {
					if (radio.audioService.getState() == AudioService.PlaybackState.Stopped
							&& radio.statusText != null
							&& !radio.statusText.equals(radio.getString(R.string.no_track))) {
						statusText = "";
					}
				} 
				radio.setTitleText(statusText);	
				
			} else if ("com.evronor.thuglife.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.evronor.thuglife.broadcast.ERROR".equals(action)) {
				
				String errorMessage = intent.getStringExtra("com.evronor.thuglife.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					radio.setTitleText(errorMessage);	
				}
            }	
		}
	}	
}
