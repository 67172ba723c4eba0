package com.mx.garralia;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mx.garralia.navigation.QuickDialDbWrapper;
import com.mx.utils.Log;

import java.io.File;
import java.util.Locale;

/**
 * Start-up of the module. Both calls may run again (each LibActivity start) and then redo their
 * work on the given application.
 */
public class MxBrowser {

	private static final String LOGTAG = "MxBrowser";

	private MxBrowser() {
	}

	/** Fills {@link MxBrowserProperties} from the application, locale and device. */
	@SuppressWarnings("deprecation")
	public static void initCreate(Application application) {
		MxBrowserProperties.FILES_DIR = application.getFilesDir().getAbsolutePath();
		Locale locale = Locale.getDefault();
		MxBrowserProperties.LANGUAGE_CODE = locale.getLanguage();
		MxBrowserProperties.COUNTRY_CODE = locale.getCountry();
		MxBrowserProperties.SDK_VER = Build.VERSION.SDK_INT;
		try {
			MxBrowserProperties.VERSION_CODE = application.getPackageManager()
					.getPackageInfo(application.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			MxBrowserProperties.VERSION_CODE = 0;
			Log.i(LOGTAG, "no package info: " + e);
		}
		File icons = new File(MxBrowserProperties.FILES_DIR, "quickdial_recommend_icons");
		icons.mkdirs();
		MxBrowserProperties.MX_QUICKDIAL_RECOMMEND_ICONS_DIR = icons.getAbsolutePath() + "/";
		MxBrowserProperties.getInstance().mTablet7 =
				application.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** Opens the quick dial data store on the application. */
	public static void initApplication(Application application) {
		QuickDialDbWrapper.init(application);
	}
}
