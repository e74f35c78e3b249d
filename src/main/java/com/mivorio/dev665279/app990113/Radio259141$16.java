package com.mivorio.dev665279.app990113;

final class Radio259141$16 implements MetadataTask.Listener {
    final /* synthetic */ Radio259141 radio;
    final /* synthetic */ AudioItem item;

    Radio259141$16(Radio259141 this$0, AudioItem paramAudioItem) {
        radio = this$0;
        item = paramAudioItem;
    }

    @Override
    public final void onMetadataLoaded(String title, String artist, String album, String year) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackTitle = this.item.title;
        radio.trackArtist = artist;
        radio.trackAlbum = album;
        radio.trackYear = year;
        // Always cleared here, whether or not track info arrived.
        radio.trackShoutcast = "";
        radio.trackDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }
}
