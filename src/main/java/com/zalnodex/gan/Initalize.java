package com.zalnodex.gan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalnodex.gan.data.tasks.StartupTask;
import com.zalnodex.gan.views.MainActivity;
import com.zalnodex.gan.views.SetupActivity;

/**
 * The launcher: loads the startup data, then opens the main screen for a configured user or the
 * setup screens on the first run.
 */
public class Initalize extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new StartupTask(this).execute();
	}

	public void gotoMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	public void gotoSetupActivity() {
		startActivity(new Intent(this, SetupActivity.class));
		finish();
	}
}
