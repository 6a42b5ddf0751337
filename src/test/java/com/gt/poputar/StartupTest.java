package com.gt.poputar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gt.popumusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /** The hand-kept R numbers match the packaged resources: the tip shows from the layout. */
    @Test
    public void audioPermissionTipPopsUpFromPackagedLayout() {
        PoputarActivity activity = Host.start();
        activity.requestAUDIO();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView text = tip.getContentView().findViewById(R.id.tips);
        assertEquals(activity.getString(R.string.permission_audio), text.getText().toString());
        assertFalse(Host.sent().contains("Game PermissionCall true"));
    }
}
