/*
 * Replays the step script against one Host in order and saves screenshots along the way. A final
 * 500 ms settle precedes the last shot.
 */
package kr.calterio.client;

import android.app.AlertDialog;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android would, under Robolectric, and writes target/screen.png (and
 * target/screen-dialog.png while a dialog shows). -Dsteps takes a user's steps, ";" apart:
 * "tap:LABEL", "type:FIELD=TEXT", "install:PACKAGE=LABEL" (another app on the device), "wait:MS",
 * "restart", "shot" (target/screen-N.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h733dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            int shots = 0;
            // An unset property splits into one empty step, and unknown steps fall through every
            // branch and do nothing. For type and install, the part before the first "=" names the
            // field or package, and the rest is the text or label. An installed app always gets
            // internet permission and a uid of 10100 + floorMod(hash, 1000), between 10100 and
            // 11099 and the same for the same step text. Restart finishes the activity and
            // launches it again, keeping stored preferences.
            for (String step : System.getProperty("steps", "").split(";")) {
                if (step.startsWith("tap:")) host.tap(step.substring(4));
                else if (step.startsWith("type:")) ((EditText) host.find(step.substring(5).split("=", 2)[0])).setText(step.split("=", 2)[1]);
                else if (step.startsWith("wait:")) host.settle(Long.parseLong(step.substring(5)));
                else if (step.startsWith("install:")) host.install(step.substring(8).split("=", 2)[0], step.split("=", 2)[1], 10100 + Math.floorMod(step.hashCode(), 1000), true);
                else if (step.equals("restart")) { host.finish(); host.launch(); }
                else if (step.equals("shot")) shot(host, "target/screen-" + ++shots);
            }
            host.settle(500);
            shot(host, "target/screen");
        }
    }

    private static void shot(Host host, String name) throws Exception {
        host.screenshot(host.controller.get().getWindow().getDecorView(), new File(name + ".png"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is shot separately, and only while it is showing, because it has its own
        // window.
        if (dialog != null && dialog.isShowing()) host.screenshot(dialog.getWindow().getDecorView(), new File(name + "-dialog.png"));
    }
}
