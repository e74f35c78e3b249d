package com.mivorio.dev665279.app990113;

final class Radio259141$17 implements Runnable {
    final /* synthetic */ Radio259141 radio;
    final /* synthetic */ AudioItem item;

    Radio259141$17(Radio259141 this$0, AudioItem paramAudioItem) {
        radio = this$0;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        // Only the item's own title and description are kept; every other track field is blanked
        // before dialog 2 is shown.
        radio.trackTitle = this.item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
