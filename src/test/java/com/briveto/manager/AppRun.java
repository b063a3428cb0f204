/*
 * Boots the app under Robolectric against a seeded StubServer and saves the screen it shows as a
 * PNG. BMManager is initialised with the Screens app and pointed at the server's host before the
 * launch, so the launched app talks to that server. After the looper runs for a while, follow
 * moves to whichever activity is now on top. That activity's decor view is drawn into an ARGB
 * bitmap at the screen size the Config qualifiers give.
 */
package com.briveto.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.briveto.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would (README): the stand-in server runs, the app's api_host setting
 * points at it, LaunchActivity is launched and the screen it shows is saved as
 * target/app-screen.png. Run with: mvn -B test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {
    @Test
    public void run() throws Exception {
        StubServer server = StubServer.seeded().start();
        Screens phone = new Screens();
        BMManager.shared().init(phone.app);
        BMManager.shared().setApiHost(server.getHost());
        phone.start();
        // Lets started work and posted callbacks run before the screen is captured.
        phone.idle(3000);
        phone.follow();
        View screen = phone.top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The canvas gets real pixels only because the class runs in native graphics mode.
        screen.draw(new Canvas(bitmap));
        File file = new File("target/app-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Prints which activity ended on top along with the saved file's path.
        System.out.println("App on screen: " + phone.top().getClass().getSimpleName() + ", saved " + file.getAbsolutePath()
                + "; server at " + server.getHost());
        server.stop();
    }
}
