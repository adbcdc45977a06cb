package com.quavebex.gusazmi;

// OnStreamMetadataListener
final class TrackInfoStreamListener implements StreamMetadataReader.OnStreamMetadataListener {

	/**
	 * Bound to one item, so metadata always updates the entry it was requested for.
	 */
	final Audio612338 audio;
	final AudioItem item;
	
	TrackInfoStreamListener(Audio612338 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// OnStreamMetadataListener
	@Override
	public final void onStreamMetadata(final StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	// OnStreamMetadataListener
	@Override
	public final void onResponse(final String html, final int response) {
		// The stream's URL, which isNewStreamUrl compares, is kept only for response codes -3 and -1;
		// other codes leave lastBadStreamUrl as it was.
		if (response == -3 || response == -1) {
			audio.lastBadStreamUrl = item.uri;
		}
	}

}
