package com.mivorio.dev130378.app287246;

import android.widget.Toast;

final class Radio92003$18 implements Runnable {
	final Radio92003 this$0;
	
	Radio92003$18(Radio92003 radio)
	{
		this$0 = radio;
	}
	
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast so it does not stay on screen after the failure.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
