/*
 * Uploads one video with its metadata as a multipart request while keeping a status bar
 * notification up to date. The constructor builds an ongoing notification with a custom layout and
 * shows it at 0% before the task runs. doInBackground assembles the parts and passes them to
 * FileUploader, whose progress callback goes through publishProgress to onProgressUpdate, which
 * redraws the bar. A caught exception leaves a user-facing text in errorMessage. onPostExecute
 * then swaps the progress notification for a plain success or error one under the same id.
 */
package com.zalnodex.gan.data.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.TomoTipsVideo;
import com.zalnodex.gan.net.FileUploader;
import com.zalnodex.gan.net.ProgressHttpEntityWrapper;
import com.zalnodex.gan.views.TomoTipsActivity;

import java.io.File;
import java.net.URLEncoder;
import java.util.Random;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class UploadVideoTask extends AsyncTask<Void, Float, Integer> {
	
	public UploadVideoTask(Context context, TomoTipsVideo video) {
		super();
		
		this.context = context;
		this.video = video;
		
		Random random = new Random(); 
		
		// The random id gives this upload its own notification slot, and every later notify and
		// cancel in this task reuses it.
		this.notificationId = random.nextInt();
		
		fileUploader = new FileUploader(context);
		
		// startNotificationObject must run first because displayNotificationProgress uses the
		// notification and the manager that it sets up.
		startNotificationObject();
		displayNotificationProgress(0f);
		
	}
	
	// input and messages
	private Context context;
	private int notificationId;
	
	// output
	private NotificationManager notificationManager;
	private Notification notification;
	
	// the video under export
	private TomoTipsVideo video;
	private FileUploader fileUploader;
	// the message of a failed upload, shown by onPostExecute
	private String errorMessage;
	

	@Override
	public Integer doInBackground(Void... params) {
		
		try {
			
			// set up unique values
			
			StringBody clientId = new StringBody(video.getClientId(), ContentType.TEXT_PLAIN);
			StringBody title = new StringBody(video.getTitle(), ContentType.TEXT_PLAIN);
			StringBody description = new StringBody(video.getDescription(), ContentType.TEXT_PLAIN);
			// Each tag value is a prefix from resources joined to the user field, and the whole
			// string is URL-encoded as UTF-8, so for example a field 'a b@c' ends up as 'a+b%40c'
			// after the encoded prefix.
			StringBody userNameTag = new StringBody(URLEncoder.encode(context.getString(R.string.tomotips_api_request_tag_username) + video.getUserName(), "UTF-8"), ContentType.TEXT_PLAIN);
			StringBody userEmailTag = new StringBody(URLEncoder.encode(context.getString(R.string.tomotips_api_request_tag_useremail) + video.getUserEmail(), "UTF-8"), ContentType.TEXT_PLAIN);
			StringBody userPhoneTag = new StringBody(URLEncoder.encode(context.getString(R.string.tomotips_api_request_tag_userphone) + video.getUserPhone(), "UTF-8"), ContentType.TEXT_PLAIN);
			StringBody locationTag = new StringBody(URLEncoder.encode(context.getString(R.string.tomotips_api_request_tag_userlocation) + video.getLocation(), "UTF-8"), ContentType.TEXT_PLAIN);
			StringBody dateTag = new StringBody(URLEncoder.encode(context.getString(R.string.tomotips_api_request_tag_userdate) + video.getDate(), "UTF-8"), ContentType.TEXT_PLAIN);
			FileBody filebodyVideo = new FileBody(new File(video.getFilePath()), ContentType.create(video.getContentType()), video.getFileName());
		
			// set up the request
			
			MultipartEntityBuilder requestEntity = MultipartEntityBuilder.create();

			requestEntity.addPart(context.getString(R.string.tomotips_api_request_name_clientid), clientId);
			requestEntity.addPart(context.getString(R.string.tomotips_api_request_name_title), title);
			requestEntity.addPart(context.getString(R.string.tomotips_api_request_name_description), description);
			// All five tag parts share one part name, so the request carries that field five
			// times, in this order.
			requestEntity.addPart(context.getString(R.string.tomotips_api_request_name_tag), userNameTag);
			requestEntity.addPart(context.getString(R.string.tomotips_api_request_name_tag), userEmailTag);
			requestEntity.addPart(context.getString(R.string.tomotips_api_request_name_tag), userPhoneTag);
			requestEntity.addPart(context.getString(R.string.tomotips_api_request_name_tag), locationTag);
			requestEntity.addPart(context.getString(R.string.tomotips_api_request_name_tag), dateTag);
			requestEntity.addPart(context.getString(R.string.tomotips_api_request_name_videofile), filebodyVideo);
			
			// execute the request
			
			ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
				@Override
				public void progress(float progress) {
					publishProgress(progress);
				}
			};
			
			// The uploader's result is returned unchanged, and onPostExecute treats only 0 as
			// success.
			return fileUploader.uploadVideo(context.getString(R.string.tomotips_api_url), requestEntity, progressCallback);
			
		}
		catch (FileUploader.NetworkUnavailableException nune) {
			errorMessage = context.getString(R.string.error_tomotips_noNetworkError);
		}
		catch (FileUploader.ProcessingErrorException pee) {
			errorMessage = context.getString(R.string.error_tomotips_unknownError);
		}
		catch (FileUploader.ServiceTimeoutException ste) {
			errorMessage = context.getString(R.string.error_tomotips_timeoutError);
		}
		catch (FileUploader.ServiceIOException sioe) {
			errorMessage = context.getString(R.string.error_tomotips_unknownError);
		}
		catch (FileUploader.BadRequestException bre) {
			errorMessage = context.getString(R.string.error_tomotips_networkError);
		}
		catch (FileUploader.ServiceUnavailableException sue) {
			errorMessage = context.getString(R.string.error_tomotips_networkError);
		}
		catch (FileUploader.ServerErrorException see) {
			errorMessage = context.getString(R.string.error_tomotips_resourceIssue);
		}
		catch (Exception ex) {
			errorMessage = context.getString(R.string.error_tomotips_unknownError);
		}
		
		// Reached only after a caught exception. onPostExecute shows the error notification on the
		// UI thread, after the progress updates still queued there.
		return -1;
		
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
		// Only 0 posts the success message and records the analytics event; a failure posts its
		// error message.
		if (result == 0) {
			displayNotificationMessage(context.getString(R.string.tomotips_notification_success));
			
			// record event
			TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_TomoTips, R.string.google_analytics_action_TomoTips_SubmitSuccess, "");
		} else if (errorMessage != null) {
			displayNotificationMessage(errorMessage);
		}
		
	}
	
	@Override
	protected void onProgressUpdate(Float... progress) {
		super.onProgressUpdate(progress);
		
		// The varargs array may be empty, so the first value is used only when one is present.
		if (progress.length > 0) {
			displayNotificationProgress(progress[0]);
		}
		
	}
	
	/* methods for noticiation objects */
	
	private void startNotificationObject() {

		// set up what happens when notification is clicked
		Intent intent = new Intent(this.context, TomoTipsActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this.context.getApplicationContext(), 0, intent, 0);

		// setup visuals
		Notification.Builder notificationBuilder = new Notification.Builder(this.context)
			.setSmallIcon(R.drawable.icn_upload);

		this.notification =  notificationBuilder.getNotification();
		// The ongoing flag stops the user from swiping the progress notification away while the
		// upload runs.
		this.notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// The custom layout holds the title, progress bar and percentage views that
		// displayNotificationProgress fills in.
		this.notification.contentView = new RemoteViews(this.context.getApplicationContext().getPackageName(), R.layout.view_notification);
		this.notification.contentIntent = pendingIntent;
		
		this.notification.contentView.setTextViewText( R.id.status_text, video.getTitle() );
		
		this.notificationManager = (NotificationManager) this.context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

	}

	private void displayNotificationProgress(float progress) {

		// The value is treated as a percentage against a maximum of 100 and rounded, so 42.6 draws
		// 43 on the bar and shows '43%'.
		this.notification.contentView.setProgressBar(R.id.status_progress, 100, Math.round(progress), false);

		this.notification.contentView.setTextViewText(R.id.status_percent, Math.round(progress) + "%");

		// Notifying again with the same id updates the existing notification in place instead of
		// adding another.
		this.notificationManager.notify(this.notificationId, this.notification);

	}

	private void displayNotificationMessage(String message) {

		// The ongoing progress notification is removed first, then a plain one with the title and
		// message is posted under the same id, and without the ongoing flag the user can dismiss
		// it.
		this.notificationManager.cancel(this.notificationId);

		Notification.Builder notificationBuilder = new Notification.Builder(
				this.context).setSmallIcon(R.drawable.icn_upload)
				.setContentTitle(video.getTitle()).setContentText(message);

		this.notification = notificationBuilder.getNotification();
		// Only alert once stops a repeated post under this id from sounding or vibrating again
		// while it is still showing.
		this.notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

		this.notificationManager.notify(this.notificationId, this.notification);

	}	
	
}
