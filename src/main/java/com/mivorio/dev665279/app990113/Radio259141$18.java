package com.mivorio.dev665279.app990113;

import android.widget.Toast;

final class Radio259141$18 implements Runnable {
    final /* synthetic */ Radio259141 radio;

    Radio259141$18(Radio259141 this$0) {
        radio = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it does not stay open once the failure is reported.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
