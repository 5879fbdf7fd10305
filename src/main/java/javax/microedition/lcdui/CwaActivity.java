/*
 * Hosts a J2ME MIDlet in an Android activity. A caller sets the window style with setFullWindow
 * before any content is added, stores the MIDlet with setMIDlet, and gives the window one
 * full-size FrameLayout with the no-argument setContentView.
 */
package javax.microedition.lcdui;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import javax.microedition.midlet.MIDlet;

/**
 * Android host of a J2ME game: the activity whose window shows the MIDlet's screen.
 */
public class CwaActivity extends Activity {
    private MIDlet midlet;

    /**
     * Called before onCreate: a full window has no title bar and hides the status bar.
     */
    public void setFullWindow(boolean fullWindow) {
        if (fullWindow) {
            // Android refuses requestWindowFeature once content has been set, which is why this
            // call must come first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void setMIDlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Gives the window a view filling it, on which the MIDlet's screen is shown.
     */
    public void setContentView() {
        setContentView(new FrameLayout(this), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
