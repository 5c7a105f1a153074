/*
 * Implements ILogger on top of android.util.Log, sending each level to the matching Log call;
 * event has no level of its own and is written at info priority.
 */
package com.altatec.utils.logging;

import android.util.Log;

public class AndroidLogger implements ILogger {
	@Override
	public void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}
	
	@Override
	public void debug(String tag, String msg) {
		Log.d(tag, msg);
	}
	
	@Override
	public void info(String tag, String msg) {
		Log.i(tag, msg);
	}
	
	@Override
	public void event(String tag, String msg) {
		// android.util.Log has no event priority, so events appear in the log as info lines.
		Log.i(tag, msg);
	}
	
	@Override
	public void warning(String tag, String msg) {
		Log.w(tag, msg);
	}
	
	@Override
	public void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
