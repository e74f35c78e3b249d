package com.mivorio.dev665279.app990113;

import android.widget.Toast;

final class Radio259141_TrackInfoFailure implements Runnable {
    final Radio259141 radio;

    Radio259141_TrackInfoFailure(Radio259141 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // The progress dialog is removed first so it does not stay open once the failure is
        // reported.
        radio.removeDialog(Radio259141.DIALOG_GET_TRACK_INFO);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
