/*
 * Checks that the manifest's launcher is PoputarActivity, and that starting it through Host
 * registers it as the app's activity with the helpers already messaging Unity.
 */
package com.gt.poputar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /** The manifest's launcher activity starts, is the app's activity, and createComplete has run the helpers. */
    @Test
    public void launcherActivityStartsAndRunsCreateComplete() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so this checks the manifest entry and not
        // only the class.
        assertEquals(PoputarActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        PoputarActivity activity = Host.start();
        assertSame(activity, PoputarActivity.getAppActivity());
        // A MidiDeviceHelper log line reaching Unity shows that createComplete ran the helpers
        // during setup.
        assertTrue(Host.sent().stream().anyMatch(m -> m.startsWith("Game OnMidiDeviceHelperLog ")));
    }
}
