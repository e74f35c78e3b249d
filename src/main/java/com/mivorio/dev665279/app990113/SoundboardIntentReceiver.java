/*
 * Broadcast receiver whose onReceive does nothing with any intent it receives.
 */
package com.mivorio.dev665279.app990113;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
