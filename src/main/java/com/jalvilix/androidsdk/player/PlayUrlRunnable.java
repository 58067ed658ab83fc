/*
 * Loads a URL into the owner's media player: it returns at once if the owner is closed, parses the
 * URL, asks the surface for focus, runs the player calls and picks the source type from the path
 * suffix.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import com.jalvilix.androidsdk.a.d.a.e;
import com.jalvilix.androidsdk.a.g.b;
import com.jalvilix.androidsdk.a.g.c;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;

class PlayUrlRunnable implements Runnable {

	final String url;
    final VideoPlayer owner;

    PlayUrlRunnable(VideoPlayer owner, String url) {
        this.owner = owner;
        this.url = url;
    }

	@Override
	public void run() {
		try {
			// A runnable that runs only after its owner is closed just logs and leaves the player
			// untouched.
			if(owner.isClosed()) {
				AnvtLog.e("AnvatoV4Player", getClass() + " is called after being closed.");
				return;
			}
			
			final Uri uri = Uri.parse(url);
			AnvtLog.d("AnvatoV4Player", "lastRequestedPlayURL: " + url);
			
            // Focus is a View change, so it is asked for on the UI thread.
            owner.surfaceView.post(owner.surfaceView::requestFocus);

            AnvtLog.d("AnvatoV4Player", "Uri path is " + uri.getPath());

            owner.mediaPlayer.d();
            owner.mediaPlayer.b((Surface) null);

            // A path ending in ".m3u8" gets c built from the URI string, and ".mp4" gets b built
            // from the Uri; any other suffix passes no source, yet the calls after it still run.
            if (uri.getPath().endsWith(".m3u8")) {
                owner.mediaPlayer.a(new c((Context) owner.contextRef.get(), JalvilixNetwork.proxyServerUserAgent, uri.toString(), null));
            } else if (uri.getPath().endsWith(".mp4")) {
                owner.mediaPlayer.a(new b((Context) owner.contextRef.get(), JalvilixNetwork.proxyServerUserAgent, uri, null, new e()));
            }

            owner.mediaPlayer.f();
            owner.mediaPlayer.b(false);

        } catch (IllegalArgumentException e) {
                e.printStackTrace();

        } catch (IllegalStateException e) {
                e.printStackTrace();
            
        } catch (SecurityException e) {
				e.printStackTrace();
			}
	}
}
