/*
 * Stand-in for mediarouter-v7's MediaRouteButton, which is not served: a plain "Cast" button, hidden
 * until a cast device is found, that, when tapped, picks the stand-in cast device through the Cast
 * companion library's stand-in.
 */
package android.support.v7.app;

import android.content.Context;
import android.widget.Button;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

public class MediaRouteButton extends Button {

    public MediaRouteButton(Context context) {
        super(context);
        setText("Cast");
        setVisibility(GONE);
        setOnClickListener(view -> VideoCastManager.getInstance().selectDevice());
    }
}
