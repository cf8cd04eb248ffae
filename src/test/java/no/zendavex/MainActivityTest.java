package no.zendavex;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.*;

/** The game's jobs, run through MainActivity in Robolectric as the Android host would. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    final SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("zendavex", 0);
    ActivityController<MainActivity> controller;
    View game;
    Bitmap picture;

    void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        picture = Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888);
        frame(0);
    }

    /** Moves the clock and draws the view: one frame of the game. */
    void frame(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        game.draw(new Canvas(picture));
    }

    String screen() throws Exception { return get(game, "screen").toString(); }
    float number(String name) throws Exception { return number(game, name); }
    static float number(Object owner, String name) throws Exception { return ((Number) get(owner, name)).floatValue(); }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception { return (T) field(owner, name).get(owner); }
    static Field field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name); field.setAccessible(true); return field;
    }

    // 1. Launch
    @Test public void launchShowsTheHomeScreenWithTheSavedRecordAndThePhotos() throws Exception {
        preferences.edit().putInt("best", 120).commit();
        launch();
        assertEquals("no.zendavex", controller.get().getPackageName());
        assertEquals(34, controller.get().getApplicationInfo().targetSdkVersion);
        assertEquals("HOME", screen());
        assertEquals(120, number("best"), 0);
        for (String photo : new String[] {"grandpa", "oma", "hats", "family"}) assertNotNull(get(game, photo));
    }
}
