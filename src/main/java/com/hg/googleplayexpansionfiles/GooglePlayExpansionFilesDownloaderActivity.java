/*
 * Makes sure one expansion (OBB) file, described by the launch intent's extras, is present on the
 * device, and downloads it through the downloader library's service when it is not. The outcome
 * goes back to the caller by running the completed or canceled callback id through
 * GooglePlayExpansionFiles. onCreate reads the extras and builds the screen, then onStart runs
 * checkForExpansionFiles. That method chains a read-permission check, a size check of the existing
 * file and a write-permission request before it connects a client stub and starts
 * ApkDownloaderService. Permission answers are matched to their callbacks through a static map
 * keyed by request code. The service then reports into onServiceConnected, onDownloadStateChanged
 * and onDownloadProgress, which set the status text and decide which of the progress bar, resume,
 * retry and settings controls is visible.
 */
package com.hg.googleplayexpansionfiles;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Helps check if all required Google Play expansion files are available locally. If not, it will
 * download the required Google Play expansion files from Google Play.
 *
 */
public class GooglePlayExpansionFilesDownloaderActivity extends Activity implements IDownloaderClient {
	/**
	 * Expansion file data, specifies if Google Play expansion file is required.
	 */
	private static class XAPKFile {
		/**
		 * True: Main file, False: Patch file.
		 */
		final boolean mIsMain;
		
		/**
		 * File version code.
		 */
		final int mFileVersion;
		
		/**
		 * Size of the file in bytes.
		 */
		final long mFileSize;
		
		/**
		 * Constructor.
		 * @param isMain
		 * @param fileVersion
		 * @param fileSize
		 */
		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			// Values are fixed at construction; onCreate builds the single instance from the
			// intent extras, and every name and size check below reads it.
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}
	
	/*********
	 * Attributs
	 *********/
	
	/**
	 * Data object for the expansion file.
	 */
	private XAPKFile expansionFile;
	
	/**
	 * Callback identifier for completed downloads.
	 */
	private int mCallbackCompletedId;
	
	/**
	 * Callback identifier for canceled downloads.
	 */
	private int mCallbackCanceledId;
	
	/**
	 * Status text object.
	 */
	private TextView mStatusText;
	
	/**
	 * Progress bar object.
	 */
	private ProgressBar mDownloadProgressBar;
	
	/**
	 * Button to resume paused download.
	 */
	private Button mResumeButton;
	
	/**
	 * Button to retry a failed download.
	 */
	private Button mRetryButton;
	
	/**
	 * Button to open the system settings for this app.
	 */
	private Button mSettingsButton;
	
	/**
	 * Layout with elements of the downloader.
	 */
	private RelativeLayout downloaderLayout;
	
	/**
	 * Shows a dialog, to ask the user for cellular permission.
	 */
	private Dialog cellularPermissionDialog = null;
	
	/**
	 * Download service proxy.
	 */
	private IDownloaderService mRemoteService;
	
	/**
	 * Does the download require the user's cellular permission?
	 */
	private boolean requiresCellularPermission = false;
	
	/**
	 * Downloader client stub.
	 */
	private IStub mDownloaderClientStub = null;
	
	
	/********************
	 * System Methoden
	 ********************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Defaults used when the activity is started without an intent: a main file with version 0
		// and size 0.
		String publicKey = "";
		int obbVersion = 0, obbFileSize = 0;
		boolean isMainFile = true;
		
		Intent intent = getIntent();
		if (intent != null) {
			isMainFile = intent.getBooleanExtra("com.hg.googleplayexpansionfiles.extra.is.main", true);
			// Version and size arrive as string extras and are parsed here, unlike the boolean and
			// int extras; for example "1048576" becomes the size 1048576.
			obbVersion = Integer.parseInt(intent.getStringExtra("com.hg.googleplayexpansionfiles.extra.obb.version"));
			obbFileSize = Integer.parseInt(intent.getStringExtra("com.hg.googleplayexpansionfiles.extra.obb.file.size"));
			publicKey = intent.getStringExtra("com.hg.googleplayexpansionfiles.extra.obb.public.key");
			// A missing callback extra gives the id 0, which is still passed on unchanged when the
			// callback runs.
			mCallbackCompletedId = intent.getIntExtra("com.hg.googleplayexpansionfiles.extra.callback.completed.id", 0);
			mCallbackCanceledId = intent.getIntExtra("com.hg.googleplayexpansionfiles.extra.callback.canceled.id", 0);
		}
		// The parsed int size is widened to the long field that the size checks compare against.
		expansionFile = new XAPKFile(isMainFile, obbVersion, obbFileSize);
		
		// To provide signature verification, build the ApkDownloaderService with your public key.
		ApkDownloaderService.sPublicKey = publicKey;
		
		// The views must exist before any state change, because onDownloadStateChanged and
		// onDownloadProgress write to mStatusText without a null check.
		initializeDownloadUI();
		
		// The listener below brings back fullscreen whenever the fullscreen flag is cleared, for
		// example after the user swipes the system bars into view.
		hideSystemUI();
		// Make the view always in fullscreen mode
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
			new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// The system bars became visible again, hide them
					if (	(visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ) {
						hideSystemUI();
					}
				}
			}
		);
	}
	
	/**
	 * The check runs on every start, not only the first, so coming back from the app settings
	 * screen after granting storage access runs the whole flow again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		checkForExpansionFiles(this);
	}
	
	@Override
	public void onDestroy() {
		// Disconnecting the stub stops service messages from reaching a destroyed activity; the
		// field is cleared so no later code disconnects it a second time.
		super.onDestroy();
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(this);
			mDownloaderClientStub = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		// The canceled callback runs before the activity finishes, on any back press, including
		// one made while a download is still running.
		GooglePlayExpansionFiles.runCallbackOnDownloadCanceled(mCallbackCanceledId);
		super.onBackPressed();
	}
	
	/**
	 * Hides the enabled system UI elements.
	 */
	private void hideSystemUI() {
		// Set the IMMERSIVE_STICKY flag.
		// Set the content to appear under the system bars so that the content doesn't resize when the system bars hide and show.
		if (getActionBar() != null)
			getActionBar().hide();
		// The immersive sticky flag and the layout flags need API 19; on older versions only the
		// action bar is hidden.
		if (Build.VERSION.SDK_INT >= 19)
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus comes back when, for example, a permission or cellular dialog closes, and the bars
		// may have reappeared while it was open.
		if (hasFocus)
			hideSystemUI();
	}
	
	/*********
	 * Android M
	 *********/
	
	public void checkForExpansionFiles(final Activity activity) {
		// The whole flow is posted to the UI thread because it changes views and shows dialogs,
		// and it is also called from onStart and the retry button. Its order is: outer READ
		// callback, then a size check of an existing file, then an inner WRITE callback, then
		// starting the service.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IPermissionCallback permissionCallback;
				
				permissionCallback = new IPermissionCallback() {
					@Override
					public String getExplanation() {
						// This text is only used by onRequestPermissionsResult for its rationale
						// dialog, after the user has denied once without blocking further
						// requests.
						return getString(R.string.T_ANDROIDM_PERMISSION_OBB_READ) + " " + activity.getString(R.string.T_ANDROIDM_PERMISSION_SURE);
					}
					
					@Override
					public void OnPermissionDenied(String permission) {
						// 20: storage permission denied
						onDownloadStateChanged(20);
						// State 20 has already hidden progress and resume and made retry visible.
						// These lines then show the settings button and hide retry again, so the
						// user's only way forward is the app settings.
						if (mSettingsButton != null)
							mSettingsButton.setVisibility(View.VISIBLE);
						if (mDownloadProgressBar != null)
							mDownloadProgressBar.setVisibility(View.GONE);
						if (mResumeButton != null)
							mResumeButton.setVisibility(View.GONE);
						if (mRetryButton != null)
							mRetryButton.setVisibility(View.GONE);
					}
					
					@Override
					public void OnPermissionGranted(String permission) {
						// The expected file name comes from Helpers, built from the main-or-patch
						// flag and the version code. A file with this name and the expected size
						// is treated as finished, and the service is never started.
						String fileName = Helpers.getExpansionAPKFileName(GooglePlayExpansionFilesDownloaderActivity.this, expansionFile.mIsMain, expansionFile.mFileVersion);
						// Check if download was already finished
						if (Helpers.doesFileExist(GooglePlayExpansionFilesDownloaderActivity.this, fileName, expansionFile.mFileSize, false)
								&& validateExpansionFile()) {
							// No download is necessary if the filename and file size match
							onDownloadCompleted();
						} else {
							// Request permission for STORAGE_WRITE
							IPermissionCallback permissionCallbackInner;
							
							permissionCallbackInner = new IPermissionCallback() {
								@Override
								public String getExplanation() {
									return getString(R.string.T_ANDROIDM_PERMISSION_OBB_TEXT) + " " + getString(R.string.T_ANDROIDM_PERMISSION_SURE);
								}
								
								@Override
								public void OnPermissionGranted(String permission) {
									// Start the download service (if required); a stub from an
									// earlier start is disconnected first.
									if (mDownloaderClientStub != null) {
										mDownloaderClientStub.disconnect(GooglePlayExpansionFilesDownloaderActivity.this);
									}
									// The stub is bound to ApkDownloaderService; connect() makes
									// the service report back through this activity's
									// IDownloaderClient methods, starting with onServiceConnected.
									mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(GooglePlayExpansionFilesDownloaderActivity.this, ApkDownloaderService.class);
									mDownloaderClientStub.connect(GooglePlayExpansionFilesDownloaderActivity.this);
									
									// Build an Intent to start this activity from the Notification
									Intent notifierIntent = new Intent(Intent.ACTION_MAIN);
									// The notification's intent targets this same activity, and
									// CLEAR_TOP brings an existing instance forward rather than
									// stacking a new one on it.
									notifierIntent.setComponent(getComponentName());
									notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
										Intent.FLAG_ACTIVITY_CLEAR_TOP);
									notifierIntent.addCategory(Intent.CATEGORY_LAUNCHER);
									
									// Request code 0 combined with FLAG_UPDATE_CURRENT means
									// repeated starts reuse one PendingIntent and update it
									// instead of adding new ones.
									PendingIntent pendingIntent = PendingIntent.getActivity(GooglePlayExpansionFilesDownloaderActivity.this, 0, notifierIntent,
											PendingIntent.FLAG_UPDATE_CURRENT);
									
									// Start the download service
									int startResult;
									try {
										// Any result other than NO_DOWNLOAD_REQUIRED means the
										// service has started, and the UI is then driven only by
										// onDownloadStateChanged and onDownloadProgress.
										startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
											GooglePlayExpansionFilesDownloaderActivity.this, pendingIntent, ApkDownloaderService.class);
										if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
											// Even when the library sees no download as needed,
											// the local size check decides; a mismatch shows the
											// validation-failed text with only the retry button.
											if (validateExpansionFile())
												onDownloadCompleted();
											else {
												mStatusText.setText(getResources().getString(R.string.text_validation_failed));
												if (mDownloadProgressBar != null)
													mDownloadProgressBar.setVisibility(View.GONE);
												if (mResumeButton != null)
													mResumeButton.setVisibility(View.GONE);
												if (mRetryButton != null)
													mRetryButton.setVisibility(View.VISIBLE);
											}
										}
									} catch (PackageManager.NameNotFoundException e) {
										// A NameNotFoundException from the start call gets the
										// same failed screen as a failed validation, with retry as
										// the way out.
										mStatusText.setText(getResources().getString(R.string.state_failed));
										if (mDownloadProgressBar != null)
											mDownloadProgressBar.setVisibility(View.GONE);
										if (mResumeButton != null)
											mResumeButton.setVisibility(View.GONE);
										if (mRetryButton != null)
											mRetryButton.setVisibility(View.VISIBLE);
									}
									// Write access has been granted when this line is reached, so
									// the settings button is hidden again after an earlier denial.
									if (mSettingsButton != null)
										mSettingsButton.setVisibility(View.GONE);
								};
								
								@Override
								public void OnPermissionDenied(String permission) {
									// 20: storage permission denied
									onDownloadStateChanged(20);
									// Same handling as the outer denial: state 20 text, with the
									// settings button as the only visible control.
									if (mSettingsButton != null)
										mSettingsButton.setVisibility(View.VISIBLE);
									if (mDownloadProgressBar != null)
										mDownloadProgressBar.setVisibility(View.GONE);
									if (mResumeButton != null)
										mResumeButton.setVisibility(View.GONE);
									if (mRetryButton != null)
										mRetryButton.setVisibility(View.GONE);
								};
							};
							
							// When WRITE_EXTERNAL_STORAGE is already held, requestPermission calls
							// the inner granted callback at once in this same call.
							requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionCallbackInner);
						}
					};
				};
				
				// From API 16 the code tries to read the file rather than asking the system
				// whether read access is granted. A readable file skips the request. A missing
				// file also fails the read, so it goes through requestPermission, which grants at
				// once when the permission is already held.
				if (Build.VERSION.SDK_INT >= 16) {
					String fileName = Helpers.getExpansionAPKFileName(GooglePlayExpansionFilesDownloaderActivity.this, expansionFile.mIsMain, expansionFile.mFileVersion);
					if (canAccessObb(fileName)) {
						// Permission is already granted
						permissionCallback.OnPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
					} else {
						// Request permission for STORAGE_READ
						requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
					}
				} else {
					// Permission has always been granted before API level 16 (Android 4.1, Jelly Bean)
					permissionCallback.OnPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
			}
		});
	}
	
	/**
	 * Tests if the app can read the specified OBB File
	 * @param fileName The name of the OBB File which should be tested
	 * @return true if the app is allowed to read the file; false otherwise
	 */
	private boolean canAccessObb(String fileName) {
		boolean result = false;
		// The full path comes from Helpers.generateSaveFileName for the given expansion file name.
		File file = new File(Helpers.generateSaveFileName(this, fileName));
		
		// Try to actually read from the file
		BufferedReader reader = null;
		
		try {
			// Opening the file and reading one character proves real read access. Any IOException,
			// including a missing file, leaves the result false, so a missing file and a blocked
			// one give the same answer.
			reader = new BufferedReader(new FileReader(file));
			reader.read();
			result = true;
		} catch (IOException e) {
		} finally {
			// The reader is closed whether or not the read succeeded; an error while closing does
			// not change the result already decided above.
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
		}
		return result;
	}
	
	
	/*********
	 * Android 6 Permission
	 *********/
	
	/**
	 * Android M Permission check
	 */
	public boolean checkPermission(String permission) {
		// True only for PERMISSION_GRANTED; every other answer counts as not granted.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
			return false;
		return true;
	}
	
	/**
	 * Android M Permission request
	 */
	public void requestPermission(String permission, IPermissionCallback callback) {
		// When the permission is already held, the granted callback runs synchronously inside this
		// call. Otherwise the system asks the user, and the answer reaches
		// onRequestPermissionsResult under the generated request code.
		if (checkPermission(permission))
			callback.OnPermissionGranted(permission);
		else {
			String[] permissions = new String[] { permission };
			ActivityCompat.requestPermissions(this, permissions, generatePermissionData(callback));
		}
	}
	
	/**
	 * These are static, so the counter and the pending callbacks outlive any single activity
	 * instance within the process.
	 */
	private static int sPermissionRequestId = 0;
	private static SparseArray<IPermissionCallback> sPermissionData = new SparseArray<IPermissionCallback>();
	
	/**
	 * Short helper function to create permission callback data and map them to a request value
	 */
	private static int generatePermissionData(IPermissionCallback callback) {
		// Request codes start at 1 and grow by one per request, so the first request is 1 and a
		// retry from the rationale dialog gets 2.
		sPermissionRequestId++;
		int request = sPermissionRequestId;
		sPermissionData.append(request, callback);
		return request;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
		// Codes this class never issued are ignored. Empty result arrays return before the entry
		// is removed, so that callback stays in the map.
		IPermissionCallback callback = sPermissionData.get(requestCode);
		if (callback == null)
			return;
		if (permissions.length == 0 || grantResults.length == 0)
			return;
		// Once removed, a code is answered at most once; asking again through the rationale dialog
		// registers a new code.
		sPermissionData.remove(requestCode);
		
		// Only the first entry is read, because every request made here asks for exactly one
		// permission.
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			callback.OnPermissionGranted(permissions[0]);
			return;
		}
		// The rationale flag is true after a denial that did not block future requests, so asking
		// again can still reach the user. The dialog then offers retry, which calls
		// requestPermission again, or accepting the denial.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
			// The user denied the permission but not permanently
			// Show explanation to user and request permission again
			String explanation = callback.getExplanation();
			// An explanation that is null or empty skips the dialog and counts straight away as a
			// denial.
			if (explanation == null || explanation.length() == 0)
				callback.OnPermissionDenied(permissions[0]);
			else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(getString(R.string.T_ANDROIDM_PERMISSION_HEADLINE));
				dialog.setMessage(explanation);
				dialog.setPositiveButton(getString(R.string.T_ANDROIDM_PERMISSION_BUTTON_RETRY), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						requestPermission(permissions[0], callback);
					}
				});
				dialog.setNegativeButton(getString(R.string.T_ANDROIDM_PERMISSION_BUTTON_SURE), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						callback.OnPermissionDenied(permissions[0]);
					}
				});
				// Dismissing the dialog without pressing a button is handled like pressing the
				// denial button.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						callback.OnPermissionDenied(permissions[0]);
					}
				});
				dialog.create();
				dialog.show();
			}
		} else {
			// The user denied the permission permanently, it must be allowed in the settings
			// That's why "shouldShowRequestPermissionRationale" returns false
			callback.OnPermissionDenied(permissions[0]);
		}
	}
	
	/*********
	 * Expansion Files
	 *********/
	
	/**
	 * Checks if the required Google Play expansion files are available locally.
	 * This method also verifies that the file has the correct size.
	 */
	private boolean validateExpansionFile() {
		// Returns true only when a file with the name built from the main-or-patch flag and the
		// version code exists with exactly mFileSize bytes; the final false is passed to Helpers
		// as is.
		return Helpers.doesFileExist(
			this,
			Helpers.getExpansionAPKFileName(this, expansionFile.mIsMain, expansionFile.mFileVersion),
			expansionFile.mFileSize,
			false
		);
	}
	
	
	/*********
	 * IDownloaderClient methods
	 *********/
	@Override
	public void onServiceConnected(Messenger m) {
		// The service's messenger is wrapped in a proxy, and the stub's own messenger is handed
		// back so that state and progress messages reach this activity. mRemoteService is assigned
		// only here, and the resume button's handler relies on it.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}
	
	@Override
	public void onDownloadStateChanged(int newState) {
		// Every case must set all three flags, which Java's definite-assignment rule enforces;
		// they are applied to the views after the switch. For example, state 6 shows the
		// network-unavailable text, hides the progress bar and shows only the resume button.
		boolean showDownloadProgress, showResumeButton, showRetryButton;
		Resources res = getResources();
		
		switch (newState) {
		case 1 :
			mStatusText.setText(res.getString(R.string.state_idle));
			showDownloadProgress = true;
			showResumeButton = false;
			showRetryButton = false;
			break;
			
		case 2 :
			mStatusText.setText(res.getString(R.string.state_fetching_url));
			showDownloadProgress = true;
			showResumeButton = false;
			showRetryButton = false;
			break;
		
		case 3 :
			mStatusText.setText(res.getString(R.string.state_connecting));
			showDownloadProgress = true;
			showResumeButton = false;
			showRetryButton = false;
			// Reaching the connecting or downloading state means the download moved on, so an open
			// cellular dialog no longer applies and is closed.
			if (cellularPermissionDialog != null) {
				cellularPermissionDialog.dismiss();
				cellularPermissionDialog = null;
			}
			break;
			
		case 4 :
			mStatusText.setText(res.getString(R.string.state_downloading));
			showDownloadProgress = true;
			showResumeButton = false;
			showRetryButton = false;
			if (cellularPermissionDialog != null) {
				cellularPermissionDialog.dismiss();
				cellularPermissionDialog = null;
			}
			break;
			
		case 5 :
			// A completed state is only trusted after the local name-and-size check. On success
			// the text shows for 1000 ms before onDownloadCompleted finishes the activity; on a
			// mismatch retry is offered instead.
			if (validateExpansionFile()) {
				mStatusText.setText(res.getString(R.string.state_completed));
				showDownloadProgress = false;
				showResumeButton = false;
				showRetryButton = false;
				// Let some time for the UI to update before calling the onDownloadCompleted() method.
				new Handler().postDelayed(
					new Runnable() {
						@Override
						public void run() {
							onDownloadCompleted();
						}
					},  
					1000
				);
			} else {
				mStatusText.setText(res.getString(R.string.text_validation_failed));
				showDownloadProgress = false;
				showResumeButton = false;
				showRetryButton = true;
			}
			break;
		
		case 6 :
			mStatusText.setText(res.getString(R.string.state_paused_network_unavailable));
			showDownloadProgress = false;
			showResumeButton = true;
			showRetryButton = false;
			break;
		
		case 7 :
			mStatusText.setText(res.getString(R.string.state_paused_by_request));
			showDownloadProgress = false;
			showResumeButton = true;
			showRetryButton = false;
			break;
		
		case 8 :
		case 9 :
			mStatusText.setText(res.getString(R.string.state_require_cellular_permission));
			// States 8, 9 and 12 set this flag, so the next press of resume asks the user before
			// allowing cellular data.
			requiresCellularPermission = true;
			showDownloadProgress = false;
			showResumeButton = true;
			showRetryButton = false;
			break;
		
		case 10 :
			mStatusText.setText(res.getString(R.string.state_paused_wifi_disabled));
			showDownloadProgress = false;
			showResumeButton = true;
			showRetryButton = false;
			break;
		
		case 11 :
			mStatusText.setText(res.getString(R.string.state_paused_wifi_unavailable));
			showDownloadProgress = false;
			showResumeButton = true;
			showRetryButton = false;
			break;
		
		case 12 :
			mStatusText.setText(res.getString(R.string.state_paused_roaming));
			requiresCellularPermission = true;
			showDownloadProgress = false;
			showResumeButton = true;
			showRetryButton = false;
			break;
		
		case 13 :
			mStatusText.setText(res.getString(R.string.state_paused_network_setup_failure));
			showDownloadProgress = false;
			showResumeButton = true;
			showRetryButton = false;
			break;
		
		case 14 :
			mStatusText.setText(res.getString(R.string.state_paused_sdcard_unavailable));
			showDownloadProgress = false;
			showResumeButton = true;
			showRetryButton = false;
			break;
		
		case 15 :
			mStatusText.setText(res.getString(R.string.state_failed_unlicensed));
			showDownloadProgress = false;
			showResumeButton = true;
			showRetryButton = false;
			break;
		
		case 16 :
			mStatusText.setText(res.getString(R.string.state_failed_fetching_url));
			showDownloadProgress = false;
			showResumeButton = false;
			showRetryButton = true;
			break;
			
		case 19 :
			mStatusText.setText(res.getString(R.string.state_failed));
			showDownloadProgress = false;
			showResumeButton = false;
			showRetryButton = true;
			break;
		
		case 17 :
			mStatusText.setText(res.getString(R.string.state_failed_sdcard_full));
			showDownloadProgress = false;
			showResumeButton = false;
			showRetryButton = true;
			break;
		
		case 18 :
			mStatusText.setText(res.getString(R.string.state_failed_cancelled));
			showDownloadProgress = false;
			showResumeButton = false;
			showRetryButton = true;
			break;
			
		// Storage permission denied
		case 20 :
			// This state is raised by the permission-denied callbacks above and is handled like
			// the other failures, with retry shown.
			mStatusText.setText(res.getString(R.string.T_ANDROIDM_PERMISSION_DOWNLOAD_FAILED));
			showDownloadProgress = false;
			showResumeButton = false;
			showRetryButton = true;
			break;
			
		// Any other value shows the unknown-state text and keeps the progress bar visible.
		default :
			mStatusText.setText(res.getString(R.string.state_unknown));
			showDownloadProgress = true;
			showResumeButton = false;
			showRetryButton = false;
			break;
		}
		
		// Each control is null-checked before its visibility is set from the flags chosen above.
		if (mDownloadProgressBar != null)
			mDownloadProgressBar.setVisibility(showDownloadProgress ? View.VISIBLE : View.GONE);
		if (mResumeButton != null)
			mResumeButton.setVisibility(showResumeButton ? View.VISIBLE : View.GONE);
		if (mRetryButton != null)
			mRetryButton.setVisibility(showRetryButton ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		Resources res = this.getResources();
		// Bytes are divided by 1024 twice to get megabytes; for example 13107200 of 52428800 bytes
		// gives "12.5" and "50.0". Locale.US keeps the decimal point as a dot. The default
		// ProgressBar is a spinner, so the amounts appear only in this text.
		float currentProgress = progress.mOverallProgress / 1024.0f / 1024.0f;
		float totalProgress = progress.mOverallTotal / 1024.0f / 1024.0f;
		String progressAsString = String.format(Locale.US, "%.1f", currentProgress);
		String progressTotalAsString = String.format(Locale.US, "%.1f", totalProgress);
		StringBuilder sb = new StringBuilder(res.getString(R.string.state_downloading));
		sb.append(" (");
		sb.append(progressAsString);
		sb.append(" MB / ");
		sb.append(progressTotalAsString);
		sb.append(" MB)");
		mStatusText.setText(sb.toString());
	}
	
	
	/*********
	 * User Interface
	 *********/
	
	/**
	 * Returns the full path of the expansion file in the app's OBB directory.
	 */
	private String getExpansionFileName() {
		// The path is built by hand from the external storage root, /Android/obb/, the package
		// name and the Helpers file name. Only the retry button uses it, to delete an existing
		// file.
		String expansionFileName = Helpers.getExpansionAPKFileName(this, expansionFile.mIsMain, expansionFile.mFileVersion);
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + this.getPackageName() + "/" + expansionFileName;
	}
	
	/**
	 * When files are completely downloaded, run the completed callback.
	 */
	private void onDownloadCompleted() {
		// Posted to the UI thread because it is reached from the delayed handler and from the
		// permission callbacks. The completed callback runs before finish(), so the caller is told
		// while this activity is still alive.
		runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					GooglePlayExpansionFiles.runCallbackOnExpansionFileAvailable(mCallbackCompletedId);
					finish();
				}
			}
		);
	}
	
	/**
	 * Initialize the UI and lays it out.
	 */
	private void initializeDownloadUI() {
		// The whole screen is built in code: a white full-size layout with a centered logo and the
		// controls at the bottom.
		downloaderLayout = new RelativeLayout(this);
		downloaderLayout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		downloaderLayout.setLayoutParams(lp);
		
		// Add an image view
		ImageView splashImage = new ImageView(this);
		splashImage.setImageResource(R.drawable.downloader_logo);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		downloaderLayout.addView(splashImage, lp);
		
		// Add a status text
		mStatusText = new TextView(this);
		// The id is needed because the progress bar and all three buttons are placed above this
		// view through RelativeLayout.ABOVE.
		mStatusText.setId(R.id.apkexpansion_status_text);
		mStatusText.setTextColor(Color.BLACK);
		// The text starts at the connecting state until the first state or progress message
		// arrives.
		mStatusText.setText(getResources().getString(R.string.state_connecting));
		mStatusText.setPadding(10, 10, 10, 10);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		downloaderLayout.addView(mStatusText, lp);
		
		// Add a progress bar
		mDownloadProgressBar = new ProgressBar(this);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The progress bar and the three buttons share one spot above the status text, so the
		// visibility settings elsewhere decide which one the user sees.
		lp.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);
		downloaderLayout.addView(mDownloadProgressBar, lp);
		
		// Add a resume button
		mResumeButton = new Button(this);
		mResumeButton.setText(getResources().getString(R.string.text_button_resume));
		mResumeButton.setVisibility(View.GONE);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);
		downloaderLayout.addView(mResumeButton, lp);
		mResumeButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// While cellular use is pending, the dialog is stored in
					// cellularPermissionDialog so that a later connecting or downloading state can
					// close it. Yes sets FLAGS_DOWNLOAD_OVER_CELLULAR and asks the service to
					// continue, while No only closes the dialog and leaves the download paused.
					if (requiresCellularPermission) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(GooglePlayExpansionFilesDownloaderActivity.this);
						dialog.setPositiveButton(
							R.string.dialog_cellular_yes,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which) {
									requiresCellularPermission = false;
									mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
									mRemoteService.requestContinueDownload();
									dialog.dismiss();
									cellularPermissionDialog = null;
								}
							}
						);
						dialog.setNegativeButton(
							R.string.dialog_cellular_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									cellularPermissionDialog = null;
								}
							}
						);
						dialog.setTitle(R.string.dialog_cellular_title);
						dialog.setMessage(R.string.dialog_cellular_text);
						
						cellularPermissionDialog = dialog.create();
						cellularPermissionDialog.show();
					} else
						mRemoteService.requestContinueDownload();
				}
			}
		);
		
		// Add a retry button
		mRetryButton = new Button(this);
		mRetryButton.setText(getResources().getString(R.string.text_button_retry));
		mRetryButton.setVisibility(View.GONE);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);
		downloaderLayout.addView(mRetryButton, lp);
		mRetryButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    // Any existing file is deleted first, so a leftover of the wrong size cannot
                    // pass the size check again; a failed delete is only logged.
                    File expansionFile = new File(getExpansionFileName());
                    if (expansionFile.exists() && !expansionFile.delete()) {
                        Log.w("GPExpansionFiles", "Failed to remove outdated expansion file");
                    }

					// The old stub is disconnected and cleared before the full check runs again,
					// and that check creates a new stub if a download is needed.
					if (mDownloaderClientStub != null) {
						mDownloaderClientStub.disconnect(GooglePlayExpansionFilesDownloaderActivity.this);
						mDownloaderClientStub = null;
					}
					checkForExpansionFiles(GooglePlayExpansionFilesDownloaderActivity.this);
				}
			}
		);
		
		// Add a settings button
		mSettingsButton = new Button(this);
		mSettingsButton.setText(R.string.T_ANDROIDM_PERMISSION_SETTINGS);
		mSettingsButton.setVisibility(View.GONE);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);
		downloaderLayout.addView(mSettingsButton, lp);
		mSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Opens the system details screen for this package, where storage access can be
				// granted by hand; onStart runs the check again when the user comes back.
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", GooglePlayExpansionFilesDownloaderActivity.this.getPackageName(), null);
				intent.setData(uri);
				GooglePlayExpansionFilesDownloaderActivity.this.startActivity(intent);
			}
		});
		
		downloaderLayout.setVisibility(View.VISIBLE);
		downloaderLayout.bringToFront();
		
		// The layout built above becomes the activity's whole content view.
		setContentView(downloaderLayout);
	}
}
