package com.mivorio.dev130378.app287246;

import android.widget.Toast;

final class Radio92003$18 implements Runnable {
	final Radio92003 owner;
	
	Radio92003$18(Radio92003 owner)
	{
		this.owner = owner;
	}
	
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast so it does not stay on screen after the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
