/*
 * Writes AutoSync messages at info level, tagged with a path and id prefix, only when the log
 * category passed in is enabled for that id through UtilityServlet settings.
 */
package dalveza.portfolio.server.autosync;

import dalveza.portfolio.server.service.UtilityServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoSyncLogger {
	private final static Logger log = LoggerFactory.getLogger(AutoSyncLogger.class);
	
	/**
	 * The categories are bit flags, so callers can combine them.
	 */
	public static final int kLog_basic = 1;
	public static final int kLog_data = 2;
	
	final private String loggingId;
	final private String prefix;
	
	public AutoSyncLogger(final String id, final String path) {
		loggingId = id;
		prefix = "AutoSync " + path + "/" + id + " ";
	}
	
	public void log(final int flg, final String msg) {
		if (isEnabled(flg)) {
			log.info(prefix + msg);
		}
	}
	
	/**
	 * A combined flag such as 3 is enabled if either its basic or its data category is enabled for
	 * this id.
	 */
	public boolean isEnabled(final int flg) {
		return
			((flg & kLog_basic) != 0 && UtilityServlet.isWatchFolderBasicLoggingEnabled(loggingId)) ||
			((flg & kLog_data) != 0 && UtilityServlet.isWatchFolderDataLoggingEnabled(loggingId));
	}
}
