/*
 * Callback that copies a TrackInfo result and the item's title and description into Audio612338's
 * track-info fields, loads the cover and refreshes the info, removing one dialog and showing
 * another. A null result blanks artist, album and year.
 */
package com.quavebex.gusazmi;

final class TrackInfoResultListener implements TrackInfoListener {

	final Audio612338 audio;
	final AudioItem item;
	
	TrackInfoResultListener(Audio612338 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.refreshCover();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.loadCover();
		audio.showingTrackInfo = true;
		audio.refreshInfo();
		audio.showDialog(2);
	}

}
