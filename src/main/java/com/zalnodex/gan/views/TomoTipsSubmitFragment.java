/*
 * Collects the details for a video submission and shows the chosen video in the shared player.
 * getInstance stores the video path in the fragment arguments, onCreate reads it back and resets
 * the shared player, and onCreateView binds the views, builds the terms line and adds the player
 * layout. A tap on submit checks title, name and email, builds a TomoTipsVideo from the form and
 * hands it to the host's submitVideo. The fragment casts its host to TomoTipsActivity for dialogs,
 * tracking and submission, so it only works inside that activity.
 */
package com.zalnodex.gan.views;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.PlayerManager;
import com.zalnodex.gan.models.Settings;
import com.zalnodex.gan.models.TomoTipsVideo;

public class TomoTipsSubmitFragment extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	// Extras OR Saved Instance State Keys
	private static final String KEY_VIDEOPATH = TomoTipsSubmitFragment.class.getName() + ".videoPath";

	/**
	 * Video
	 */
	private String videoPath;

	/**
	 * Managers
	 */
	private PlayerManager playerManager;

	/**
	 * Views
	 */
	private LinearLayout videoContainer;
	/**
	 * Hidden on the first tap on the video container, together with removing that tap listener.
	 */
	private ImageView playImageView;
	private EditText titleEditText;
	private EditText descriptionEditText;
	private EditText cityEditText;
	private EditText dateEditText;
	private EditText nameEditText;
	private EditText emailEditText;
	private CheckBox termsCheckBox;
	private TextView termsTextView;
	private Button submitButton;

	/**
	 * The path travels in the arguments bundle, which Android keeps when it recreates the
	 * fragment, so onCreate always reads it from there.
	 */
	public static TomoTipsSubmitFragment getInstance(String videoPath) {
		TomoTipsSubmitFragment fragment = new TomoTipsSubmitFragment();
		Bundle args = new Bundle();
		args.putString(KEY_VIDEOPATH, videoPath);
		fragment.setArguments(args);
		return fragment;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// With no arguments at all videoPath becomes an empty string, so prepareVideo still adds
		// the player; a null path stored by getInstance stays null and skips it. The player is
		// stopped and cleared before this form reuses its layout.
		super.onCreate(savedInstanceState);
		// Retrieves videoPath from bundle
		videoPath = getArguments() != null ? getArguments().getString(KEY_VIDEOPATH) : "";
		
		// Get the player manager
		playerManager = TomoNewsApplication.getApplication().getPlayerManager();
		// Clear and stop all players when form is shown
		playerManager.stopAndClear();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached here because the fragment manager attaches the returned view
		// itself.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tomotips_submit, container, false);

		// Assign XML views to fields
		videoContainer = (LinearLayout) rootView.findViewById(R.id.tomotips_submit_player_linearlayout);
		playImageView = (ImageView) rootView.findViewById(R.id.tomotips_submit_play_imageview);
		titleEditText = (EditText) rootView.findViewById(R.id.tomotips_submit_title_edittext);
		descriptionEditText = (EditText) rootView.findViewById(R.id.tomotips_submit_description_edittext);
		cityEditText = (EditText) rootView.findViewById(R.id.tomotips_submit_city_edittext);
		dateEditText = (EditText) rootView.findViewById(R.id.tomotips_submit_date_edittext);
		nameEditText = (EditText) rootView.findViewById(R.id.tomotips_submit_name_edittext);
		emailEditText = (EditText) rootView.findViewById(R.id.tomotips_submit_email_edittext);
		termsCheckBox = (CheckBox) rootView.findViewById(R.id.tomotips_submit_terms_checkbox);
		termsTextView = ((TextView) rootView.findViewById(R.id.tomotips_submit_terms_textview));
		submitButton = (Button) rootView.findViewById(R.id.tomotips_submit_submit_button);

		// Click and CheckedChange Listeners
		videoContainer.setOnClickListener(this);
		// This fragment handles the submit button, the video container and the terms box; onClick
		// and onCheckedChanged tell them apart by comparing the view.
		termsCheckBox.setOnCheckedChangeListener(this);
		submitButton.setOnClickListener(this);

		// Create the terms text
		createTermsText();

		// Needs videoContainer to be bound first, so it must stay after the findViewById calls.
		prepareVideo();
		return rootView;
	}

	/**
	 * Joins the terms sentence and the link into one styled string. For Japanese the link comes
	 * first; otherwise it follows the terms sentence.
	 */
	private void createTermsText() {

		String termsText = getString(R.string.tomotips_submit_terms_text);
		String linkText = getString(R.string.tomotips_submit_terms_link);
		ForegroundColorSpan orangeColorSpan = new ForegroundColorSpan(getResources()
				.getColor(R.color.text_orange));
		ForegroundColorSpan blackColorSpan = new ForegroundColorSpan(getResources().getColor(
				R.color.text_black));
		StyleSpan boldStyleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
		StyleSpan normalStyleSpan = new StyleSpan(android.graphics.Typeface.NORMAL);

		ClickableSpan clickableSpan = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				// The span can be tapped after the fragment is detached, when getActivity would be
				// null, so the host is only used while added.
				if (isAdded()) {
					((TomoTipsActivity) getActivity()).showTermsDialog();
				}
			}
		};

		SpannableString result;
		if (TomoNewsApplication.getApplication().getSettingsManager().getSelectedLanguage() == Settings.Language.JAPANESE) {
			result = new SpannableString(linkText + termsText);			
			result.setSpan(clickableSpan, 0, linkText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			
			// Span for reverse (bold) Japanese Layout
			result.setSpan(boldStyleSpan, 0, linkText.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			result.setSpan(orangeColorSpan, 0, linkText.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			// Example: a 4-character link and 10-character terms text give bold orange link
			// styling on 0–4 and normal black styling on 5–14.
			result.setSpan(normalStyleSpan, linkText.length() + 1, linkText.length() + termsText.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			result.setSpan(blackColorSpan, linkText.length() + 1, linkText.length() + termsText.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		} else {
			result = new SpannableString(termsText + linkText);
			// Span for normal Normal Layout
			result.setSpan(normalStyleSpan, 0, termsText.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			result.setSpan(blackColorSpan, 0, termsText.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			// Example: termsText of 10 chars and linkText of 5 give plain styling on 0–10 and the link on
			// 10–15.
			result.setSpan(clickableSpan, termsText.length(), termsText.length() + linkText.length(),
								Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			result.setSpan(boldStyleSpan, termsText.length(), termsText.length() + linkText.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			result.setSpan(orangeColorSpan, termsText.length(), termsText.length() + linkText.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		
		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
		termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
		termsTextView.setText(result, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Puts the shared player's layout into the container only while the fragment is added and a
	 * path exists.
	 */
	private void prepareVideo() {
		if (isAdded() && videoPath != null) {
			// Add the player layout in container
			videoContainer.addView(playerManager.getPlayerLayout());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == submitButton) {
			if (isAdded()) {
				// Checks run in order and stop at the first failure with one dialog. Example: a
				// title "ab" shows the no-title message even when name and email are also empty.
				// Titles and names need at least three characters.
				if (titleEditText.getText().length() < 3) {
					((TomoTipsActivity) getActivity())
							.displayErrorMessage(R.string.tomotips_submit_alert_notitle);
				} else if (nameEditText.getText().length() < 3) {
					((TomoTipsActivity) getActivity())
							.displayErrorMessage(R.string.tomotips_submit_alert_noname);

				} else if (!isValidEmail(emailEditText.getText())) {
					((TomoTipsActivity) getActivity())
							.displayErrorMessage(R.string.tomotips_submit_alert_noemail);
				} else {
					// Only the form fields are set here; the host's submitVideo adds the file
					// path, name, content type, client id and device details before uploading.
					TomoTipsVideo video = new TomoTipsVideo();
					video.setTitle(titleEditText.getText().toString());
					video.setDescription(descriptionEditText.getText().toString());
					video.setLocation(cityEditText.getText().toString());
					video.setDate(dateEditText.getText().toString());
					video.setUserName(nameEditText.getText().toString());
					video.setUserEmail(emailEditText.getText().toString());

					if (titleEditText.getText().toString().isEmpty()) {
						((TomoTipsActivity) getActivity())
								.trackTomoTipsEvent(R.string.google_analytics_action_TomoTips_TitleMissing);
					}

					if (descriptionEditText.getText().toString().isEmpty()) {
						((TomoTipsActivity) getActivity())
								.trackTomoTipsEvent(R.string.google_analytics_action_TomoTips_DescriptionMissing);
					}

					((TomoTipsActivity) getActivity()).submitVideo(video);
				}
			}
		} else if (v == videoContainer) {
			// hide the play icon and stop listening for clicks
			playImageView.setVisibility(View.GONE);
			// Clearing the listener makes later taps on the container do nothing.
			videoContainer.setOnClickListener(null);
		}
	}

	/**
	 * A null or empty value is rejected before the pattern runs, because TextUtils.isEmpty treats
	 * both as empty.
	 */
	public boolean isValidEmail(CharSequence target) {
		return TextUtils.isEmpty(target) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(
	 * android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each change of the terms box sets the submit button's enabled state to match it.
		if (buttonView == termsCheckBox) {
			if (isChecked) {
				submitButton.setEnabled(true);
			} else {
				submitButton.setEnabled(false);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Stops and clears the shared player again so it does not keep running after the form is
		// no longer visible.
		playerManager.stopAndClear();
	}

	@Override
	public void onResume() {
		// Reports a comScore view for the submit form each time it resumes.
		super.onResume();
		// comScore
		TomoNewsApplication.getApplication().trackComScoreView(
				getString(R.string.comScore_analytics_label_section_tomotipsSubmit), null, 0);
	}
}
