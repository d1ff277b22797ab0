package com.zalnolio.cchelper.sdk;

import android.util.Log;

/**
 * 日志
 */
public final class Logger {
	/**
	 * These are single-bit level flags (1, 2, 4, 8, 16). debug() matches one exact value, so a
	 * combined value such as SHOW_ERROR_LOG | SHOW_WARN_LOG falls to default and logs nothing.
	 */
	public final static char SHOW_VERBOSE_LOG = 1;
	public final static char SHOW_DEBUG_LOG = 1 << 1;
	public final static char SHOW_INFO_LOG = 1 << 2;
	public final static char SHOW_WARN_LOG = 1 << 3;
	public final static char SHOW_ERROR_LOG = 1 << 4;
	private final static String TAG = "cchelper";
	private static final int DEFAULT_PORT = 8080;
	private static Logger mInstance;
	private boolean mDebug = true;
	/**
	 * Static switch read by dl(). It starts false, so dl() prints nothing until setDebug(true),
	 * while the instance flag already starts true.
	 */
	public static boolean log = false;

	/**
	 * 单例构造函数，默认开启本地日志
	 */
	private Logger() {

	}

	/**
	 * 获取日志实例
	 * 
	 * @return 返回日志实例
	 */
	public static Logger getInstance() {
		synchronized (Logger.class) {
			if (mInstance == null) {
				mInstance = new Logger();
			}
			return mInstance;
		}
	}

	public static void dt(String tag, String log) {
		log = "=====>" + log;
		// Always logs at error level, ignoring both debug flags; the suffix is the ANSI reset
		// sequence.
		Log.e(tag, log + "\033[0m");
	}

	public static void dl(Class cls, String log) {
		if (Logger.log) {
			log = "=====>" + log;
			Log.d(TAG, log + "\033[0m");
		}
	}

	public void dl(String log) {
		if (Logger.log) {
			dd(log);
		}
	}
	/**
	 * debug日志
	 * 
	 * @param debugLevel
	 *            日志级别
	 * @param log
	 *            日志内容
	 */
	private void debug(int debugLevel, String log) {
		log = "=====>" + log;
		switch (debugLevel) {
		case SHOW_ERROR_LOG:
			Log.e(TAG, log);
			break;
		case SHOW_WARN_LOG:
			Log.w(TAG, log);
			break;
		case SHOW_INFO_LOG:
			Log.i(TAG, log);
			break;
		case SHOW_DEBUG_LOG:
			Log.d(TAG, log);
			break;
		case SHOW_VERBOSE_LOG:
			Log.v(TAG, log);
			break;
		default:

		}
	}


	public void dd(String tag, String log) {
		if (mDebug) {
			Log.d(tag, log);
		}
	}

	public boolean isDebug() {
		return mDebug;
	}

	/**
	 * Keeps the instance flag and the static dl() switch in step.
	 */
	public void setDebug(boolean debug) {
		this.mDebug = debug;
		Logger.log = debug;
	}

	public void v(String log) {
		if (mDebug) {
			vv(log);
		}
	}

	public void d(String log) {
		if (mDebug) {
			dd(log);
		}
	}

	public void i(String log) {
		if (mDebug) {
			ii(log);
		}
	}

	public void w(String log) {
		if (mDebug) {
			ww(log);
		}
	}

	public void e(String log) {
		if (mDebug) {
			ee(log);
		}
	}

	/**
	 * 输出verbose日志
	 * 
	 * @param log
	 *            日志
	 */
	public void vv(String log) {
		// vv() to ee() log even when mDebug is false; v() to e() are the gated variants.
		debug(SHOW_VERBOSE_LOG, log);
	}

	public void dd(String log) {
		debug(SHOW_DEBUG_LOG, log);
	}

	public void ii(String log) {
		debug(SHOW_INFO_LOG, log);
	}

	public void ww(String log) {
		debug(SHOW_WARN_LOG, log);
	}

	public void ee(String log) {
		debug(SHOW_ERROR_LOG, log);
	}

}
