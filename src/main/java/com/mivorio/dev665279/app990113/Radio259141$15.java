package com.mivorio.dev665279.app990113;

final class Radio259141$15 implements StreamUrlTask.ResolveListener {
    final /* synthetic */ Radio259141 radio;
    final /* synthetic */ AudioItem item;

    Radio259141$15(Radio259141 this$0, AudioItem paramAudioItem) {
        radio = this$0;
        item = paramAudioItem;
    }

    @Override
    public final void onStatsReceived(ShoutcastStats stats) {
        Radio259141.access$3100(radio, this.item, stats);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        // Only response codes -3 and -1 record the HTML; any other code leaves lastBadHtml as it
        // was.
        if ((responseCode == -3) || (responseCode == -1)) {
            radio.lastBadHtml = html;
        }
    }
}
