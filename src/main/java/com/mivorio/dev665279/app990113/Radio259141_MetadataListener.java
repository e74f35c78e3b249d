/*
 * Runs once a track's tags are read: it closes the progress dialog, fills the radio's track fields
 * and opens the track info dialog.
 */
package com.mivorio.dev665279.app990113;

final class Radio259141_MetadataListener implements MetadataTask.Listener {
    final Radio259141 radio;
    final AudioItem item;

    Radio259141_MetadataListener(Radio259141 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(String title, String artist, String album, String year) {
        radio.removeDialog(Radio259141.DIALOG_GET_TRACK_INFO);
        radio.trackInfoTask = null;
        // The tag title is ignored in favour of the item's own title.
        radio.trackTitle = this.item.title;
        radio.trackArtist = artist;
        radio.trackAlbum = album;
        radio.trackYear = year;
        // Always cleared here, whether or not track info arrived.
        radio.trackShoutcast = "";
        radio.trackDescription = this.item.description;
        // Each new dialog opens scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(Radio259141.DIALOG_TRACK_INFO);
    }
}
