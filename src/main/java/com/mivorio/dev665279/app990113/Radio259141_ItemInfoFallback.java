package com.mivorio.dev665279.app990113;

final class Radio259141_ItemInfoFallback implements Runnable {
    final Radio259141 radio;
    final AudioItem item;

    Radio259141_ItemInfoFallback(Radio259141 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio259141.DIALOG_GET_TRACK_INFO);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        // Only the item's own title and description are kept; every other track field is blanked
        // before the track info dialog is shown.
        radio.trackTitle = this.item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(Radio259141.DIALOG_TRACK_INFO);
    }
}
