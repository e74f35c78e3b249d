package com.mivorio.dev665279.app990113;

final class Radio259141_StatsListener implements StreamInfoTask.Listener {
    final Radio259141 radio;
    final AudioItem item;

    Radio259141_StatsListener(Radio259141 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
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
