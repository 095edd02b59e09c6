/*
 * Hosts the SDL game and gives the native side Java services: expansion-file names and paths,
 * version and language strings, a name-entry dialog, store links, status-bar height and social
 * features. Every social call goes through the SocialManager singleton set up in onCreate. That
 * manager also receives start, stop, resume and pause events, plus any activity result that is not
 * a name-entry reply. On Google builds, as reported by GameProperties, a license check starts on
 * every resume and is torn down in onDestroy. A character name goes from queryCharacterName to
 * InputActivity and comes back through onActivityResult into the native reportCharacterName.
 */
package com.evsavex.titanquest;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.evsavex.downloader.DownloadActivity;
import com.evsavex.titanquest.social.SocialInterface;
import com.evsavex.titanquest.social.SocialManager;
import com.evsavex.titanquest.util.GameProperties;
import com.evsavex.titanquest.util.InputActivity;
import com.evsavex.titanquest.util.TQLicenseChecker;
import com.google.android.vending.expansion.downloader.Helpers;

import java.util.Locale;

import org.libsdl.app.SDLActivity;

public class MainActivity extends SDLActivity implements SocialInterface {
	private static final int NAME_INPUT_REQUEST_CODE	= 9002;

	/**
	 * Implemented in native code; receives the name the player confirmed in InputActivity.
	 */
	public native void reportCharacterName(String name);

	private SocialManager socialManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Keep the screen on and turn it on while the game runs.
		WindowManager.LayoutParams attrs = super.getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		getWindow().setAttributes(attrs);

		// Only the first call builds the manager, from this Activity; later calls return that same
		// instance.
		socialManager = SocialManager.getInstance(this);
	}

	@Override
	protected void onDestroy() {
		if (isGoogleBuild()) {
			TQLicenseChecker.getInstance().onDestroy();
		}

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		socialManager.onStart();
	}

	@Override
	protected void onStop() {
		socialManager.onStop();

		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		socialManager.onResume();

		if (isGoogleBuild()) {
			// Runs on every resume, not only the first, and only for Google builds.
			TQLicenseChecker.getInstance().startLicenseCheck(this);
		}
	}

	@Override
	protected void onPause() {
		socialManager.onPause();

		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A name reply is passed on only when it is OK and accepted; cancelled or rejected names
		// are dropped. Any other request code, or a reply with no Intent, goes to the social
		// manager.
		if (data != null && requestCode == NAME_INPUT_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				String name = data.getStringExtra(InputActivity.INTENT_EXTRA_TEXT);
				boolean accepted = data.getBooleanExtra(InputActivity.INTENT_EXTRA_ACCEPTED, false);

				if (accepted) {
					reportCharacterName(name);
				}
			}
		} else {
			socialManager.onActivityResult(requestCode, resultCode, data);
		}

	}

	public String getObbPath() {
		return DownloadActivity.getObbPath(this);
	}

	public String getObbMainName() {
		// DownType is Default in ProductFlavorsConfig, so the expansion-file branch below is the
		// one taken; Internal would use the fixed name "resources".
		if (ProductFlavorsConfig.DownType == ProductFlavorsConfig.DownloadType.Internal) {
			return "resources";
		}
		
		// The helper builds names like "main.101113.com.evsavex.titanquest.obb". Cutting at the
		// last dot leaves "main.101113.com.evsavex.titanquest".
		String obbMainFileName = Helpers.getExpansionAPKFileName(this, true, BuildConfig.MAIN_VERSION);
		return obbMainFileName.substring(0, obbMainFileName.lastIndexOf('.'));
	}

	public int getVersionCode() {
		// Stays 0 if the package lookup fails.
		int versionCode = 0;

		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException ignored) {}
		
		return versionCode;
	}

	public String getVersionName() {
		String displayName = "";

		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			String gameVersionName = info.versionName;

			// From Android P the long version code is read, because the int field is deprecated
			// there. Both branches give text such as "1.0.19 (101134)" for the values in
			// BuildConfig. The result stays empty if the lookup fails.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				long gameVersionCode = info.getLongVersionCode();
				displayName = gameVersionName + " (" + gameVersionCode + ")";
			} else {
				int gameVersionCode = info.versionCode;
				displayName = gameVersionName + " (" + gameVersionCode + ")";
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		return displayName;
	}

	public String getLanguage() {
		// Maps the device's ISO language code to the language name the game expects; any language
		// not listed gets "English".
		switch (Locale.getDefault().getLanguage()) {
			case "de": return "German";
			case "es": return "Spanish";
			case "fr": return "French";
			case "ja": return "Japanese";
			case "ko": return "Korean";
			case "pl": return "Polish";
			case "ru": return "Russian";
			case "sk": return "Czechoslovakian";
			case "zh": return "Chinese";
			case "uk": return "Ukrainian";
			case "cs": return "Czechoslovakian";
			case "it": return "Italian";
		}

		return "English";
	}

	public void queryCharacterName(final String name, final int maxLen) {
		// The Intent is built and started on the UI thread, whatever thread calls this. The reply
		// arrives in onActivityResult under NAME_INPUT_REQUEST_CODE.
		runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(MainActivity.this, InputActivity.class);
				intent.putExtra(InputActivity.INTENT_EXTRA_LABEL, getResources().getString(R.string.input_enter_name));
				intent.putExtra(InputActivity.INTENT_EXTRA_PLACEHOLDER, "");
				intent.putExtra(InputActivity.INTENT_EXTRA_TEXT, name);
				intent.putExtra(InputActivity.INTENT_EXTRA_MAX_CHARACTERS, maxLen);
				startActivityForResult(intent, NAME_INPUT_REQUEST_CODE);
			}
		});
	}

	public void openStore() {
		String detaillink;

		// Google builds open a store search for the publisher's apps; other builds open the
		// publisher's web page.
		if (isGoogleBuild()) {
			String devID = "ExampleStudio";
			detaillink = String.format("market://search?q=pub:%s", devID);
		} else {
			detaillink = "https://www.publisher.example";
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(detaillink));
		startActivity(intent);
	}

	public void rateApp() {
		// Always opens the store page for this package, whatever the build type.
		String detaillink = String.format("market://details?id=%s", getPackageName());

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(detaillink));
		startActivity(intent);
	}

	public int getNotchHeight() {
		int heightPx = 0;
		// Reads the system status bar height in pixels; it stays 0 if the resource is missing.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

		if (resourceId > 0) {
			heightPx = getResources().getDimensionPixelSize(resourceId);
		}

		// Heights up to 24dp count as an ordinary status bar and give 0. At densityDpi 480, size24
		// = round(24 * 3) = 72, so a 63px bar returns 0 and a 96px bar returns 96.
		int size24 = Math.round(24 * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
		if (heightPx <= size24) {
			heightPx = 0;
		}

		return heightPx;
	}

	public void killProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void postAchievement(String id, boolean isIncremental) {
		socialManager.postAchievement(id, isIncremental);
	}

	public boolean postScore(String id, int score) {
		return socialManager.postScore(id, score);
	}

	public void showAchievements() {
		socialManager.showAchievements();
	}

	public void showLeaderboards() {
		socialManager.showLeaderboards();
	}

	public void showDashboard() {
		socialManager.showDashboard();
	}

	public boolean isSignedIn() {
		return socialManager.isSignedIn();
	}

	public boolean isSignedOut() {
		return socialManager.isSignedOut();
	}

	public void connect() {
		socialManager.connect();
	}

	public void disconnect() {
		socialManager.disconnect();
	}

	public boolean isSocialEnabled() {
		// Needs both a Google build and a manager that created a backend; either one alone gives
		// false.
		return isGoogleBuild() && socialManager.isEnabled();
	}

	public boolean doAutoLogin() {
		return socialManager.doAutoLogin();
	}

	public boolean isGoogleBuild() {
		return isGoogleBuild(this);
	}

	/**
	 * Static so that code holding only a Context can test the build type. It compares the
	 * BUILD_TYPE property exactly, case included, with BUILD_GOOGLE.
	 */
	public static boolean isGoogleBuild(Context context) {
		GameProperties gameProperties = GameProperties.getInstance(context);
		String buildType = gameProperties.getProperty(GameProperties.BUILD_TYPE);
		return GameProperties.BUILD_GOOGLE.equals(buildType);
	}
}
