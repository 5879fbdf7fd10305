/*
 * Starts the app's launcher activity under HostRunner the way Android would, then prints its
 * component, title bar, fullscreen flag and content view. This gives a quick check of how the host
 * sets up its window.
 */
package cwa.stuido.mm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the host's part, as Android launches the app, and prints what it shows.
 * Run it with: mvn -B -q test -Dtest=Launch
 */
@RunWith(HostRunner.class)
public class Launch {

    /** Starts the launcher activity that the manifest names, as the launcher does. */
    static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        // The manifest's launcher entry for the app package decides which activity class starts.
        final Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cwa.stuido.mm");
        // asSubclass throws if the named class isn't an Activity.
        final Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void launch() throws Exception {
        final Activity activity = start().get();
        final Window window = activity.getWindow();
        // The first child of the content frame is the view the activity passed to setContentView.
        final View content = ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("started:    " + activity.getComponentName().flattenToShortString());
        System.out.println("title bar:  " + (window.hasFeature(Window.FEATURE_NO_TITLE) ? "none" : "shown"));
        System.out.println("fullscreen: " + ((window.getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0));
        // A MATCH_PARENT width is reported as filling the window; anything else prints the
        // measured size.
        System.out.println("content:    " + content.getClass().getSimpleName() + ", "
                + (content.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT
                        ? "fills the window" : "sized " + content.getWidth() + "x" + content.getHeight()));
    }
}
