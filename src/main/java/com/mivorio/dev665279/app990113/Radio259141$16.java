package com.mivorio.dev665279.app990113;

final class Radio259141$16 implements TrackInfoListener {
    final /* synthetic */ Radio259141 radio;
    final /* synthetic */ AudioItem item;

    Radio259141$16(Radio259141 this$0, AudioItem paramAudioItem) {
        radio = this$0;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio259141.access$5200(radio);
        radio.trackTitle = this.item.title;
        // A null trackInfo blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // Always cleared here, whether or not track info arrived.
        radio.trackShoutcast = "";
        radio.trackDescription = this.item.description;
        Radio259141.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio259141.access$5400(radio);
        radio.showDialog(2);
    }
}
