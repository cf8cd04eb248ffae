/*
 * Launches MainActivity in Robolectric, draws the game view once into a bitmap of its laid-out
 * size, and writes it as a PNG to target/zendavex.png.
 */
package no.zendavex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the game in Robolectric, the Android host here, and saves its first screen as target/zendavex.png. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The game view is the content frame's only child.
        View game = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap screen = Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888);
        game.draw(new Canvas(screen));
        // Fails if the target directory does not exist; quality 100 is ignored by the lossless PNG
        // format.
        try (FileOutputStream out = new FileOutputStream("target/zendavex.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("zendavex: home screen saved as target/zendavex.png");
    }
}
