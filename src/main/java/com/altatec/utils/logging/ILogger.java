/*
 * Defines the six-level logging contract used by the messaging code, each call taking a tag and a
 * message.
 */
package com.altatec.utils.logging;

public interface ILogger {
	public void verbose(String tag, String msg);
	public void debug(String tag, String msg);
	public void info(String tag, String msg);
	public void event(String tag, String msg);
	public void warning(String tag, String msg);
	public void error(String tag, String msg);
}
