// The start (not a test: its name keeps it out of the normal test run): starts the chat server
// stand-in, launches MainActivity in Robolectric against it, prints the texts of the first screen
// and writes its screenshot to target/first-screen.png. See README, "Start".
package ru.brateria;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Rule public final AppHarness app = new AppHarness();

    @Test
    public void start() throws Exception {
        MainActivity activity = app.launch();
        AppHarness.await(() -> !AppHarness.texts(activity).isEmpty());
        System.out.println("First screen (server " + app.server.url() + "):");
        for (String text : AppHarness.texts(activity)) System.out.println("  " + text);
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/first-screen.png");
    }
}
