package com.zalnodex.gan.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.view.View;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalnodex.gan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.StandInServer;
import standin.TipsServer;

import static com.zalnodex.gan.views.Screens.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Drive.await;

/** TomoTips from its welcome page, FAQ and terms through the form checks to the upload and its notification. */
@RunWith(RobolectricTestRunner.class)
public class TomoTipsActivityTest {

    @Test
    public void pickedVideoIsCheckedThenUploadedWithANotification() throws Exception {
        StandInServer.start();
        // External storage is marked mounted before the activity is built; each test here does the
        // same.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final TomoTipsActivity tips = Robolectric.buildActivity(TomoTipsActivity.class).setup().get();
        WebView welcome = (WebView) tips.findViewById(R.id.tomotips_welcome_webview);
        // The shadow WebView records the last URL it was asked to load, so the welcome page is
        // checked without any network.
        assertEquals(tips.getString(R.string.tomotips_webview_welcome_url), shadowOf(welcome).getLastLoadedUrl());

        tips.findViewById(R.id.tomotips_welcome_questions_textview).performClick();
        DialogFragment faq = await(() -> (DialogFragment) tips.getFragmentManager().findFragmentByTag(tips.getString(R.string.tag_tomotips_faq_dialog_fragment)));
        WebView faqPage = (WebView) faq.getDialog().findViewById(R.id.webview_webview);
        assertEquals(tips.getString(R.string.tomotips_webview_faq_url), shadowOf(faqPage).getLastLoadedUrl());
        faq.dismiss();

        tips.findViewById(R.id.tomotips_welcome_submit_button).performClick();
        // Submit starts the picker for a result; its intent is kept so the answer below matches
        // that request.
        Intent pick = shadowOf(tips).getNextStartedActivityForResult().intent;
        File clip = new File(tips.getCacheDir(), "bridge.mp4");
        byte[] bytes = new byte[4096];
        // A fixed seed makes the content repeatable for the byte-for-byte check after upload, and
        // its 4096 bytes are the size the upload record must report.
        new Random(7).nextBytes(bytes);
        Files.write(clip.toPath(), bytes);
        // Answering RESULT_OK with the clip's file URI plays the user choosing it; the form's
        // title field exists only after this result is handled.
        shadowOf(tips).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        final TextView title = await(() -> (TextView) tips.findViewById(R.id.tomotips_submit_title_edittext));
        // With nothing filled in and terms unchecked, submit starts disabled.
        assertFalse(tips.findViewById(R.id.tomotips_submit_submit_button).isEnabled());

        // the terms link opens the terms
        TextView terms = (TextView) tips.findViewById(R.id.tomotips_submit_terms_textview);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        // The terms link is a ClickableSpan inside the text, so it is invoked directly, and its
        // dialog fragment is found by tag.
        DialogFragment termsDialog = await(() -> (DialogFragment) tips.getFragmentManager().findFragmentByTag(tips.getString(R.string.tag_tomotips_terms_dialog_fragment)));
        assertEquals(tips.getString(R.string.tomotips_webview_tc_url), shadowOf((WebView) termsDialog.getDialog().findViewById(R.id.webview_webview)).getLastLoadedUrl());
        termsDialog.dismiss();

        // Even with the box checked, this two-letter title brings the no-title alert, so the title
        // check rejects short non-empty text.
        title.setText("Br");
        ((TextView) tips.findViewById(R.id.tomotips_submit_name_edittext)).setText("Ann Lee");
        TextView email = (TextView) tips.findViewById(R.id.tomotips_submit_email_edittext);
        // The address is left invalid so that once the title passes, the next alert is the
        // no-email one; the title is checked before the email.
        email.setText("ann@");
        CheckBox agreed = (CheckBox) tips.findViewById(R.id.tomotips_submit_terms_checkbox);
        agreed.setChecked(true);
        tips.findViewById(R.id.tomotips_submit_submit_button).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(tips.getString(R.string.tomotips_submit_alert_notitle)));
        title.setText("Bridge closed by floods");
        tips.findViewById(R.id.tomotips_submit_submit_button).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(tips.getString(R.string.tomotips_submit_alert_noemail)));
        email.setText("ann@mail.example");
        // Unchecking terms disables submit even with every field valid; rechecking enables it for
        // the real upload.
        agreed.setChecked(false);
        assertFalse(tips.findViewById(R.id.tomotips_submit_submit_button).isEnabled());
        agreed.setChecked(true);

        // The count before submitting marks the index of the record this submission adds.
        final int uploads = TipsServer.uploads().size();
        tips.findViewById(R.id.tomotips_submit_submit_button).performClick();
        Dialog submitting = ShadowDialog.getLatestDialog();
        // The submitting dialog is shown while the upload is under way.
        assertTrue(texts(submitting.getWindow().getDecorView()).contains(tips.getString(R.string.tomotips_submit_alert_submitting)));
        String upload = await(() -> TipsServer.uploads().size() > uploads ? TipsServer.uploads().get(uploads) : null);
        // The record names the file, its byte count and the title, and carries the email field
        // percent-encoded; passing the record as the message shows it whole on failure.
        assertTrue(upload, upload.contains("bridge.mp4, 4096 bytes, Bridge closed by floods") && upload.contains("email%3Aann%40mail.example"));
        // the file arrives whole
        assertArrayEquals(bytes, Files.readAllBytes(new File("target/standin-uploads", upload.substring(0, upload.indexOf(','))).toPath()));
        // Success is shown as a notification, so posted notifications are searched for the success
        // text.
        NotificationManager notifications = (NotificationManager) tips.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if (tips.getString(R.string.tomotips_notification_success).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
            }
            return false;
        });
    }

    /** A form turned (the activity made anew) still submits the picked video. */
    @Test
    public void formTurnedStillSubmitsThePickedVideo() throws Exception {
        StandInServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The controller is kept so the activity can be recreated later, as on a configuration
        // change.
        ActivityController<TomoTipsActivity> controller = Robolectric.buildActivity(TomoTipsActivity.class).setup();
        File clip = new File(controller.get().getCacheDir(), "harbor.mp4");
        // Only the name and the 2048-byte size are checked, so the content is left as zeros.
        Files.write(clip.toPath(), new byte[2048]);
        pick(controller.get(), Uri.fromFile(clip));
        await(() -> controller.get().findViewById(R.id.tomotips_submit_title_edittext));

        // The recreated activity must bring the form back with the picked clip, or the upload
        // would not name harbor.mp4 and 2048 bytes.
        final TomoTipsActivity tips = controller.recreate().get();
        TextView title = await(() -> (TextView) tips.findViewById(R.id.tomotips_submit_title_edittext));
        title.setText("Harbor fog");
        ((TextView) tips.findViewById(R.id.tomotips_submit_name_edittext)).setText("Ann Lee");
        ((TextView) tips.findViewById(R.id.tomotips_submit_email_edittext)).setText("ann@mail.example");
        ((CheckBox) tips.findViewById(R.id.tomotips_submit_terms_checkbox)).setChecked(true);
        final int uploads = TipsServer.uploads().size();
        tips.findViewById(R.id.tomotips_submit_submit_button).performClick();
        String upload = await(() -> TipsServer.uploads().size() > uploads ? TipsServer.uploads().get(uploads) : null);
        assertTrue(upload, upload.contains("harbor.mp4, 2048 bytes, Harbor fog"));
    }

    /** A second pick from a provider that gives no file path takes its own URI, not the first pick's file. */
    @Test
    public void secondPickWithoutAPathTakesItsOwnUri() throws Exception {
        StandInServer.start();
        // Registers NoPathProvider under the authority of the second URI, so queries on that URI
        // reach it.
        Robolectric.setupContentProvider(NoPathProvider.class, "clips.provider.example");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final TomoTipsActivity tips = Robolectric.buildActivity(TomoTipsActivity.class).setup().get();
        // The first pick is a file URI to a file this test never writes; only the opening of the
        // form is awaited.
        pick(tips, Uri.fromFile(new File(tips.getCacheDir(), "first.mp4")));
        await(() -> tips.findViewById(R.id.tomotips_submit_title_edittext));
        // Back returns to the welcome page so the picker can be started again.
        tips.onBackPressed();
        Uri second = Uri.parse("content://clips.provider.example/clips/2");
        pick(tips, second);
        // The form keeps the picked video under its class name plus ".videoPath" in its arguments.
        String key = TomoTipsSubmitFragment.class.getName() + ".videoPath";
        assertEquals(second.toString(), await(() -> {
            android.app.Fragment form = tips.getFragmentManager().findFragmentById(R.id.fragment_content_frame);
            // Only a resumed form counts, so a form left from the first pick cannot satisfy the
            // await, and its value must equal the content URI itself.
            return form instanceof TomoTipsSubmitFragment && form.isResumed() ? form.getArguments().getString(key) : null;
        }));
    }

    /** Taps "Submit a video" on the welcome page and answers the picker with the video. */
    private static void pick(TomoTipsActivity tips, Uri video) throws Exception {
        // The submit button is awaited because the welcome page may not be shown yet after back or
        // recreation.
        await(() -> (View) tips.findViewById(R.id.tomotips_welcome_submit_button)).performClick();
        Intent pick = shadowOf(tips).getNextStartedActivityForResult().intent;
        // The picker's request is answered with RESULT_OK and the given URI as data.
        shadowOf(tips).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
    }

    /** A provider whose rows have a name, a duration and a type but no file path. */
    public static class NoPathProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns hold a display name, a duration and a MIME type, and no file-path
            // column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.MIME_TYPE});
            // Every query returns one row named from the URI's last segment: clips/2 gives
            // clip2.mp4, with 5000 as its duration.
            cursor.addRow(new Object[]{"clip" + uri.getLastPathSegment() + ".mp4", 5000, "video/mp4"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns no URI, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
