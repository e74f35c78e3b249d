package com.mivorio.dev665279.app990113;

final class Radio259141$15 implements StreamInfoTask.Listener {
    final /* synthetic */ Radio259141 radio;
    final /* synthetic */ AudioItem item;

    Radio259141$15(Radio259141 this$0, AudioItem paramAudioItem) {
        radio = this$0;
        item = paramAudioItem;
    }

    @Override
    public final void onStatsLoaded(ShoutcastStats stats) {
        // A stream that gave no stats is recorded, so the next request for it skips the query.
        if (stats == null || stats == ShoutcastStats.none()) {
            radio.lastBadHtml = this.item.url;
        }
        radio.showTrackInfo(this.item, stats);
    }
}
