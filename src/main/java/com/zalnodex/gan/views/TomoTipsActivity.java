package com.zalnodex.gan.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;

import com.comscore.analytics.comScore;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.SettingsManager;
import com.zalnodex.gan.data.tasks.UploadVideoTask;
import com.zalnodex.gan.models.TomoTipsVideo;
import com.zalnodex.gan.views.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the TomoTips flow: welcome screen, then video pick or capture, then the submit form. It
 * keeps the chosen video's path, name, type and duration between those steps.
 */
public class TomoTipsActivity extends FragmentActivity {

	private static final int REQUEST_CODE_VIDEO = 101;
	/**
	 * Compared with MediaStore durations, which are in milliseconds. 181000 ms is 180 s plus 1 s,
	 * so a clip reported at exactly 181000 ms still passes and 181001 ms is rejected.
	 */
	private static final int VIDEO_DURATION_LIMIT_MILISECONDS = 181000;
	/**
	 * Passed to camera apps as EXTRA_DURATION_LIMIT, which is in seconds.
	 */
	private static final int VIDEO_DURATION_LIMIT_SECONDS = 180;

	/**
	 * Managers
	 */
	private SettingsManager settingsManager;

	/**
	 * Video
	 */
	private TomoTipsVideo video;
	private String videoPath;
	private String videoName;
	private String videoContentType;
	private int videoDuration;

	/**
	 * Temp File Creation
	 */
	private File tempFile;

	/**
	 * Fragments
	 */
	private TomoTipsWelcomeFragment welcomeFragment;
	private TomoTipsSubmitFragment submitFragment;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before the locale check below, which reads from it.
		settingsManager = TomoNewsApplication.getApplication().getSettingsManager();

		// A recreated activity, e.g. after a rotation on the submit form, takes back the chosen video
		if (savedInstanceState != null) {
			videoPath = savedInstanceState.getString("videoPath");
			videoName = savedInstanceState.getString("videoName");
			videoContentType = savedInstanceState.getString("videoContentType");
			videoDuration = savedInstanceState.getInt("videoDuration");
			if (savedInstanceState.getString("tempFile") != null) {
				tempFile = new File(savedInstanceState.getString("tempFile"));
			}
		}

		// Restore the saved language if the application locale differs, then restart
		if (!settingsManager.isApplicationLocaleSelectedLanguage()) {
			settingsManager.setSavedLanguage();
			// Relaunches with the same intent so the screen is rebuilt under the restored
			// language.
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}

		// The submit form shows the picked video in the shared player, which needs an activity.
		TomoNewsApplication.getApplication().getPlayerManager().initJalvilix(this);

		// Style
		getActionBar().setLogo(R.drawable.img_logo_actionbar);
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Set FullScreen flag
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// Clear FullScreen Flag
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.activity_fragment_frame);

		getActionBar().show();

		// On recreation the fragment manager restores its own back stack, so the welcome screen is
		// only added on a fresh start; adding it again would stack a second copy.
		if (getFragmentManager().getBackStackEntryCount() < 1) {
			gotoWelcomeScreen();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("videoPath", videoPath);
		outState.putString("videoName", videoName);
		outState.putString("videoContentType", videoContentType);
		outState.putInt("videoDuration", videoDuration);
		outState.putString("tempFile", tempFile != null ? tempFile.getAbsolutePath() : null);
	}

	private void gotoWelcomeScreen() {
		welcomeFragment = new TomoTipsWelcomeFragment();
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_content_frame, welcomeFragment);
		// The welcome screen is back stack entry 1; onBackPressed relies on that count.
		fragmentTransaction.addToBackStack(getString(R.string.tag_tomotips_welcome_fragment));
		// Lets the commit go through even after state is saved, such as when reached from
		// onActivityResult. The cost is that the transaction is lost if the activity is then
		// killed.
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showQuestionsDialog() {
		TomoTipsFAQDialogFragment faqDialog = TomoTipsFAQDialogFragment.newInstance();
		faqDialog.show(getFragmentManager(), getString(R.string.tag_tomotips_faq_dialog_fragment));
		trackTomoTipsEvent(R.string.google_analytics_action_TomoTips_ExpandHowTo);
	}

	public void showTermsDialog() {
		TomoTipsTermsDialogFragment termsDialog = TomoTipsTermsDialogFragment.newInstance();
		termsDialog.show(getFragmentManager(), getString(R.string.tag_tomotips_terms_dialog_fragment));
		trackTomoTipsEvent(R.string.google_analytics_action_TomoTips_ExpandTerms);
	}

	public void gotoSubmitVideo() {
		requestVideoFile();
	}

	/**
	 * Creates an empty timestamped .mp4 under Movies/<app name> as the camera output target. It
	 * then opens a chooser offering the gallery picker plus one explicit capture intent per camera
	 * app.
	 */
	private void requestVideoFile() {
		if (!isExternalStorageWritable()) {
			displayErrorMessage(R.string.error_tomotips_resourceIssue);
		} else {
			// Create our temp file
			File tomoTipsAlbum = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
					getString(R.string.app_name));

			if (!tomoTipsAlbum.exists()) {
				// The mkdirs result is not used; existence is checked again instead.
				tomoTipsAlbum.mkdirs();
				if (!tomoTipsAlbum.exists()) {
					displayErrorMessage(R.string.error_tomotips_resourceIssue);
					return;
				}
			}

			// Names have one-second resolution, so two requests within the same second share one
			// file name.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
			tempFile = new File(tomoTipsAlbum.getPath() + File.separator + timeStamp + ".mp4");

			// create the temp file in the movies album
			try {
				// A failure is only logged; the camera intents still receive this path.
				tempFile.createNewFile();

			} catch (Exception e) {
				Log.d("selector", "fail to create file");
			}

			Log.d("selector", "tempfile path " + tempFile.getAbsolutePath());

			// allow user to select from camera apps or the gallery
			List<Intent> cameraIntents = new ArrayList<Intent>();
			Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			final PackageManager packageManager = getPackageManager();
			List<ResolveInfo> listCam = packageManager.queryIntentActivities(videoIntent, 0);
			for (ResolveInfo res : listCam) {
				Intent camIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				// Each intent targets one camera activity explicitly, so every camera app appears
				// as its own chooser entry.
				camIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
				// Camera output lands in tempFile, which processSelectedVideo uses when the result
				// has no usable content URI.
				camIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
				camIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				camIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_DURATION_LIMIT_SECONDS);
				// 0 asks for low quality; 1 would ask for high.
				camIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				cameraIntents.add(camIntent);
			}

			Intent galleryIntent;
			galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
			galleryIntent.setType("video/*");

			Intent pickChooser;
			pickChooser = Intent.createChooser(galleryIntent, getString(R.string.tomotips_videoSelection_dialog));
			// Adds the camera intents to the chooser next to the gallery targets.
			pickChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
			startActivityForResult(pickChooser, REQUEST_CODE_VIDEO);
			trackTomoTipsEvent(R.string.google_analytics_action_TomoTips_AttemptUpload);
		}
	}

	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only and unmounted states return false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Restore the saved language if the application locale differs
		if (!settingsManager.isApplicationLocaleSelectedLanguage()) {
			settingsManager.setSavedLanguage();
		}
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results change nothing, so the video fields keep any earlier values.
		if (requestCode == REQUEST_CODE_VIDEO && resultCode == Activity.RESULT_OK) {
			// Process selected video
			processSelectedVideo(data);

			// Validation
			if (isValidVideo()) {

				// navigate to form page
				gotoSubmitScreen();
			}
			// Tracked on every OK result, whether or not validation passed.
			trackTomoTipsEvent(R.string.google_analytics_action_TomoTips_UploadComplete);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// NGS Start
		TomoNewsApplication.getApplication().trackNGSOnActivityResume();

		// screen tracking
		TomoNewsApplication.getApplication().trackScreen(getString(R.string.ga_screen_tomotips));
		// comScore
		comScore.onEnterForeground();
	}

	private void gotoSubmitScreen() {
		// Only the path goes to the form; name, type and duration stay here for submitVideo.
		submitFragment = TomoTipsSubmitFragment.getInstance(videoPath);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_content_frame, submitFragment);
		fragmentTransaction.addToBackStack(getString(R.string.tag_tomotips_submit_fragment));
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getFragmentManager();
		// Entry 1 is the welcome screen. Back from the form pops to welcome, and back from welcome
		// finishes the activity rather than leaving an empty frame.
		if (fragmentManager.getBackStackEntryCount() > 1) {
			fragmentManager.popBackStack();
			fragmentManager.beginTransaction().commitAllowingStateLoss();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Sets the video fields from the picker or camera result. A data URI whose action is not
	 * ACTION_VIDEO_CAPTURE is queried through the content resolver. Anything else is treated as
	 * camera output in tempFile. Fields not assigned here keep their previous values, except that a
	 * queried result starts from no path, name and type.
	 */
	private void processSelectedVideo(Intent data) {
		if (data != null) {
			// Processing Selected Video, data is from Library / Camera
			if (data.getData() != null && MediaStore.ACTION_VIDEO_CAPTURE.equals(data.getAction()) == false) {

				// get files from resolver
				try {
					String[] projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
							MediaStore.Video.Media.DURATION, MediaStore.Video.Media.MIME_TYPE };
					Cursor cursor = getContentResolver().query(data.getData(), projection, null, null, null);

					if (cursor != null && cursor.moveToFirst()) {
						videoPath = null;
						videoName = null;
						videoContentType = null;

						if (cursor.getColumnIndex(MediaStore.Video.Media.DATA) != -1) {
							videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
						}

						// Fall back to the data URI when the cursor has no path
						if ((videoPath == null || videoPath.isEmpty()) && data.getData().getPath() != null) {
							videoPath = data.getDataString();
						}

						if (cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME) != -1) {
							videoName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
						}

						// Fall back to the last path segment when the cursor has no name
						if ((videoName == null || videoName.isEmpty()) && videoPath != null && !videoPath.isEmpty()) {
							// "/dir/clip.mp4" gives "clip.mp4"; a path with no slash is used
							// whole, because lastIndexOf returns -1.
							videoName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
						}

						if (cursor.getColumnIndex(MediaStore.Video.Media.DURATION) != -1) {
							// Milliseconds, matched against VIDEO_DURATION_LIMIT_MILISECONDS.
							videoDuration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
						} else {
							videoDuration = 1; // Make it non zero and bypass the video duration check
						}

						if (cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE) != -1) {
							videoContentType = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
						}

						if (videoContentType == null || videoContentType.isEmpty()) {
							videoContentType = "video/*";
						}
					} else {
						// Try data from getData
						if (data.getData().getPath() != null && !data.getData().getPath().isEmpty()) {
							videoPath = data.getData().getPath();
							videoContentType = "video/*";
							videoName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
							// 0 is below the limit, so an unknown duration passes isValidVideo.
							videoDuration = 0;
						}
					}
					if (cursor != null) {
						cursor.close();
					}

				} catch (Exception e) {
					// Any failure in the query falls back to the URI's own path with a generic
					// video type.
					videoPath = data.getData().getPath();
					videoContentType = "video/*";
					videoName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
					videoDuration = 0;
				}
				trackTomoTipsEvent(R.string.google_analytics_action_TomoTips_AttemptUploadLibrary);
			} else {
				// Video is from camera, assign temp file to everything
				if (tempFile != null && tempFile.getAbsolutePath() != null && !tempFile.getAbsolutePath().isEmpty()) {
					videoPath = tempFile.getAbsolutePath();
					videoContentType = "video/*";
					videoName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
					videoDuration = 1; // Make it non zero and bypass the video duration check
				}
				trackTomoTipsEvent(R.string.google_analytics_action_TomoTips_AttemptUploadCamera);
			}
		} else {
			// No data returned from Video Selector / Camera, use temp file as our video
			if (tempFile != null && tempFile.getAbsolutePath() != null && !tempFile.getAbsolutePath().isEmpty()) {
				videoPath = tempFile.getAbsolutePath();
				videoContentType = "video/*";
				videoName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
				videoDuration = 1; // Make it non zero and bypass the video duration check
			}
		}
	}

	/**
	 * A path is required. A missing or empty type, or one starting with "video", passes the type
	 * check. Only durations above 181000 ms are rejected, so the 0 and 1 placeholders always pass.
	 * The first failing rule shows a dialog and returns false.
	 */
	private boolean isValidVideo() {
		if (videoPath == null || videoPath.isEmpty()) {
			displayErrorMessage(R.string.error_tomotips_noFileAvailable);
			return false;
		} else {
			// Check for a video type file
			if (videoContentType == null || videoContentType.isEmpty() || videoContentType.startsWith("video")) {
				// Check if video is less than 3 mins
				if (videoDuration > VIDEO_DURATION_LIMIT_MILISECONDS) {
					displayErrorMessage(R.string.tomotips_submit_alert_morethan3mins);
					return false;
				}
			} else {
				// display the error, the video is not a video file type
				displayErrorMessage(R.string.error_tomotips_wrongVideoFileType);
				return false;
			}
		}

		return true;
	}

	/**
	 * Called by the submit form. Fills the model from the fields kept here and starts the upload.
	 * The "submitting" dialog appears at once, not after the upload ends.
	 */
	public void submitVideo(TomoTipsVideo video) {
		// use temp file if not available
		if (videoPath == null) {
			videoPath = tempFile.getAbsolutePath();
		}

		// File directly from temp
		if (videoName == null) {
			// No name means nothing was set from a result, so name and type are derived from the
			// path.
			videoContentType = "video/*";
			videoName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
			videoDuration = 0;
		}

		// Assign all value
		this.video = video;
		this.video.setFilePath(videoPath);
		this.video.setFileName(videoName);
		this.video.setContentType(videoContentType);
		this.video.setClientId(getString(R.string.tomotips_api_request_value_clientid));

		this.video.setUserPhone(Utils.getDeviceName() + " " + Utils.getOSVersion());
		UploadVideoTask uploadVideoTask = new UploadVideoTask(this, this.video);
		// The thread pool lets this upload run alongside other AsyncTasks instead of queuing on
		// the serial executor.
		uploadVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		displaySubmitMessage();
		trackTomoTipsEvent(R.string.google_analytics_action_TomoTips_SubmitAttempt);
	}

	/**
	 * Only dismisses; the user stays on the current screen.
	 */
	public void displayErrorMessage(int messageId) {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(getString(messageId));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.tomotips_submit_alert_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});

		alertDialog.show();
	}

	public void displaySubmitMessage() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(getString(R.string.tomotips_submit_alert_submitting));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.tomotips_submit_alert_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						// Closing this dialog ends the whole TomoTips flow.
						finish();
					}
				});

		alertDialog.show();
	}

	public void trackTomoTipsEvent(int action) {
		// All events share the TomoTips category and an empty label; only the action differs.
		TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_TomoTips, action, "");
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onPause()
	 */
	@Override
	protected void onPause() {
		// NGS Stop
		TomoNewsApplication.getApplication().trackNGSOnActivityPause();
		// NGS pause tracking runs before super.onPause, while resume tracking runs after
		// super.onResume.
		super.onPause();
		// comScore
		comScore.onExitForeground();
	}
}
