/*
 * Implements ILogger by forwarding each call to the matching static DAS method, with tag and
 * message passed through unchanged.
 */
package com.altatec.utils.logging;

import com.altatec.daslib.DAS;

public class WifiDASLogger implements ILogger {
	@Override
	public void verbose(String tag, String msg) {
		// Verbose has no DAS call of its own here, so verbose and debug output go through the same
		// DAS.Debug call.
		DAS.Debug(tag, msg);
	}
	
	@Override
	public void debug(String tag, String msg) {
		DAS.Debug(tag, msg);
	}
	
	@Override
	public void info(String tag, String msg) {
		DAS.Info(tag, msg);
	}
	
	@Override
	public void event(String tag, String msg) {
		DAS.Event(tag, msg);
	}
	
	@Override
	public void warning(String tag, String msg) {
		DAS.Warn(tag, msg);
	}
	
	@Override
	public void error(String tag, String msg) {
		DAS.Error(tag, msg);
	}
}
