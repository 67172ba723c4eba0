package com.mx.garralia;

/**
 * Application-wide values, filled at start-up by {@link MxBrowser#initCreate(android.app.Application)}.
 */
public class MxBrowserProperties {

	public static String FILES_DIR;
	public static String LANGUAGE_CODE;
	public static String COUNTRY_CODE;
	public static int SDK_VER;
	public static int VERSION_CODE;
	/** Folder of the downloaded recommend icons, ending in "/". */
	public static String MX_QUICKDIAL_RECOMMEND_ICONS_DIR;

	private static final MxBrowserProperties sInstance = new MxBrowserProperties();

	/** Set by MxBrowser at start-up; false until then. */
	volatile boolean mTablet7;

	private MxBrowserProperties() {
	}

	public static MxBrowserProperties getInstance() {
		return sInstance;
	}

	/** @return whether the device is a tablet of 7 inches or more (smallest width 600dp) */
	public boolean isTablet7() {
		return mTablet7;
	}
}
