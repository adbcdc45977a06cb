/*
 * Removes dialog 3, fills audio's track-info fields from item's title and description, and blanks
 * the other fields so that no earlier track's values remain, then shows dialog 2.
 */
package com.quavebex.gusazmi;

final class ItemTrackInfoRunnable implements Runnable {

	final Audio612338 audio;
	final AudioItem item;
	
	ItemTrackInfoRunnable(Audio612338 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.refreshCover();
		audio.refreshInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.loadCover();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
