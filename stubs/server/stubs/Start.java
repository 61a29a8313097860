/*
 * The start: the stand-in servers on loopback, then the launcher activity (SplashActivity_) under
 * Robolectric, the Android host. Prints the texts on the screen and saves target/start.png.
 * Run with: mvn -q test -Dtest=Start
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import me.ixvera.masks.activity.SplashActivity_;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @BeforeClass
    public static void servers() throws Exception {
        Servers.start();
        System.out.println("API stand-in:  https://localhost:" + Servers.api.getPort() + "/api/");
        System.out.println("XMPP stand-in: 127.0.0.1:" + Servers.xmpp.getPort());
    }

    @Test
    public void start() throws Exception {
        Servers.pointApp();
        SplashActivity_ a = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        View v = a.getWindow().getDecorView();
        System.out.println("Screen: " + a.getClass().getSimpleName());
        if (printTexts(v) == 0) {
            System.out.println("  (no text on this page)");
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /** Prints the visible texts under v; returns how many. */
    static int printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return 0;
        }
        int n = 0;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
            n++;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                n += printTexts(g.getChildAt(i));
            }
        }
        return n;
    }
}
