/*
 * Closes dialog 3, then shows a long toast saying the track's info could not be read.
 */
package com.quavebex.gusazmi;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {

	final Audio612338 audio;
	
	TrackInfoUnavailableRunnable(Audio612338 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
