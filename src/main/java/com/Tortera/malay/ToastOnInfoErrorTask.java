/*
 * Runnable that removes dialog 3 from the owner, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.Tortera.malay;

import android.widget.Toast;

final class ToastOnInfoErrorTask implements Runnable {
	final Audio496245 owner;

	ToastOnInfoErrorTask(Audio496245 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
