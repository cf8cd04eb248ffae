/*
 * Drives MainActivity's game view inside Robolectric the way a player would, then reads and sets
 * the view's private fields by reflection to check the rules behind each screen. Each test
 * launches the activity, lays out and draws the view once, and then moves time only through
 * frame(). Each frame advances the shadow clock and redraws the view. Touches are given in the
 * 360x640 field and mapped through the view's scale, left and top, so the buttons sit at fixed
 * field points. startRound and spawn hold the drop timers at 99 so that each test sees only the
 * drops it asks for.
 */
package no.zendavex;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The game's jobs, played through MainActivity in Robolectric as a player would, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Names of the view's float spawn timers: 99 holds a timer back, and 0 makes the next frame
     * spawn from it.
     */
    static final String[] TIMERS = {"untilDrop", "untilHeart", "untilCard", "untilOma", "untilBeer"};
    /**
     * Mode 0 is MODE_PRIVATE; tests write "best" here before launch so the game reads it, and read
     * "best" and "music" back afterwards.
     */
    final SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("zendavex", 0);
    ActivityController<MainActivity> controller;
    View game;
    Bitmap picture;

    void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The game view is the only child placed in the activity's content frame.
        game = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // One bitmap the size of the laid-out view, redrawn by every frame so that pixels can be
        // read after a draw.
        picture = Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888);
        // A first draw without moving the clock, before any test touches the view.
        frame(0);
    }

    /** "Spill", with the drops' timers held back so that each test drops only what it spawns. */
    void startRound() throws Exception {
        launch(); button();
        for (String timer : TIMERS) set(game, timer, 99f);
    }

    /** Moves the clock and draws the view: one frame of the game. */
    void frame(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        game.draw(new Canvas(picture));
    }

    /**
     * 40 ms frames, 25 to a second: play(1.2f) runs 30 frames.
     */
    void play(float seconds) { for (int i = 0; i < seconds * 25; i++) frame(40); }

    /** A touch at a point of the 360x640 field, mapped into the view as onDraw maps the field. */
    void touch(int action, float x, float y) throws Exception {
        // Field to view: a point lands at left + x * scale and top + y * scale.
        float scale = number("scale");
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                number("left") + x * scale, number("top") + y * scale, 0);
        game.dispatchTouchEvent(event); event.recycle();
    }

    void tap(float x, float y) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y);
    }

    void button() throws Exception { tap(180, 458); }
    void pauseButton() throws Exception { tap(309, 53); }
    void musicButton() throws Exception { tap(180, 621); }

    /** The next frame spawns one drop, from that timer alone. */
    Object spawn(String timer) throws Exception {
        // Only the chosen timer is zeroed, so the next frame spawns from it alone; putting it back
        // to 99 afterwards stops it spawning again.
        for (String t : TIMERS) set(game, t, t.equals(timer) ? 0f : 99f);
        frame(40); set(game, timer, 99f);
        List<?> drops = get(game, "drops");
        // The newest drop is taken as the one just spawned, at the end of the list.
        return drops.get(drops.size() - 1);
    }

    /** Drags the sack (or the sled) under the drop, or away from it, until it is caught or missed. */
    void steer(Object drop, String list, boolean under) throws Exception {
        // Ends when the drop leaves the given list, caught or missed, or after 500 frames (20 s of
        // play).
        for (int i = 0; i < 500 && ((List<?>) get(game, list)).contains(drop); i++) {
            float x = number(drop, "x");
            // Drags at field height 500; to avoid the drop it goes to the far edge, so a drop at x
            // 200 sends the sack to 0 and one at x 100 sends it to 360.
            touch(MotionEvent.ACTION_MOVE, under ? x : x > 180 ? 0 : 360, 500);
            frame(40);
        }
    }

    void catchDrop(Object drop) throws Exception { steer(drop, "drops", true); }

    /** Plays the sled until a drop of that kind is on the road. */
    Object waitFor(List<?> road, String kind) throws Exception {
        // The road is checked before each 40 ms frame, for at most 500 frames.
        for (int i = 0; i < 500; i++, frame(40))
            for (Object drop : road) if (get(drop, "kind").toString().equals(kind)) return drop;
        throw new AssertionError("no " + kind);
    }

    String screen() throws Exception { return get(game, "screen").toString(); }
    float number(String name) throws Exception { return number(game, name); }
    /**
     * Goes through Number, so int and float fields both read as float.
     */
    static float number(Object owner, String name) throws Exception { return ((Number) get(owner, name)).floatValue(); }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception { return (T) field(owner, name).get(owner); }
    static void set(Object owner, String name, Object value) throws Exception { field(owner, name).set(owner, value); }
    /**
     * getDeclaredField sees only fields declared on the owner's own class, not inherited ones.
     */
    static Field field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name); field.setAccessible(true); return field;
    }

    // 1. Launch
    @Test public void launchShowsTheHomeScreenWithTheSavedRecordAndThePhotos() throws Exception {
        // Committed before launch so the view starts with this record.
        preferences.edit().putInt("best", 120).commit();
        launch();
        assertEquals("no.zendavex", controller.get().getPackageName());
        assertEquals(34, controller.get().getApplicationInfo().targetSdkVersion);
        assertEquals("HOME", screen());
        assertEquals(120, number("best"), 0);
        for (String photo : new String[] {"grandpa", "oma", "hats", "family"}) assertNotNull(get(game, photo));
    }

    // 2. Play a round
    @Test public void spillStartsARoundWhereTheSackFollowsTheDragAndCatchesGifts() throws Exception {
        startRound();
        assertEquals("PLAYING", screen());
        assertEquals(3, number("lives"), 0); assertEquals(0, number("score"), 0);
        frame(0); touch(MotionEvent.ACTION_DOWN, 0, 500); frame(40);
        // The first 40 ms frame moves the sack from 180 toward the touch at 0 by 870 * 0.04 =
        // 34.8, to 145.2.
        assertEquals(180 - 870 * .04f, number("sackX"), .01f);
        play(1);
        // After a further second of dragging to 0, the sack is expected to stop at 39, not at 0.
        assertEquals(39, number("sackX"), 0);
        catchDrop(spawn("untilDrop"));
        assertEquals(10, number("score"), 0);
    }

    @Test public void everyFifthGiftInARowGives25AndALostLifeEndsTheRun() throws Exception {
        // With four in a row, the next catch is the fifth: 10 for the gift plus 25 makes 35.
        startRound(); set(game, "streak", 4);
        catchDrop(spawn("untilDrop"));
        assertEquals(35, number("score"), 0);
        // A miss costs a life and resets the streak.
        steer(spawn("untilDrop"), "drops", false);
        assertEquals(2, number("lives"), 0); assertEquals(0, number("streak"), 0);
    }

    // 3. Special drops
    @Test public void snowballHeartCardAndBeerChangeLivesScoreCardsAndTheCatch() throws Exception {
        // At 300 s elapsed, the general drop timer is expected to spawn snowballs; gifts keep
        // being caught until one of them is SNOW.
        startRound(); set(game, "elapsed", 300f);
        Object snowball;
        do catchDrop(snowball = spawn("untilDrop")); while (!get(snowball, "kind").toString().equals("SNOW"));
        assertEquals(2, number("lives"), 0);
        catchDrop(spawn("untilHeart"));
        assertEquals(3, number("lives"), 0);
        float score = number("score");
        catchDrop(spawn("untilCard"));
        assertEquals(score + 15, number("score"), 0); assertEquals(1, number("cards"), 0);
        catchDrop(spawn("untilBeer"));
        float sway = 0;
        // Over 10 frames after the beer, the catch point must drift more than 10 from the sack;
        // after 4 s of play it is back on the sack.
        for (int i = 0; i < 10; i++, frame(40)) sway = Math.max(sway, Math.abs(number("catchX") - number("sackX")));
        assertTrue(sway > 10);
        play(4);
        assertEquals(number("sackX"), number("catchX"), 0);
    }

    @Test public void heartAndOmaGivePointsAtThreeLivesAndOmaALifeBelow() throws Exception {
        startRound();
        // At full lives, a heart gives 25 points instead of a life.
        catchDrop(spawn("untilHeart"));
        assertEquals(25, number("score"), 0);
        set(game, "lives", 2);
        // At 2 lives Oma restores a life and gives no points; at 3 lives she gives 25.
        catchDrop(spawn("untilOma"));
        assertEquals(3, number("lives"), 0); assertEquals(25, number("score"), 0);
        catchDrop(spawn("untilOma"));
        assertEquals(50, number("score"), 0);
    }

    // 4. Round over
    @Test public void aThirdMissEndsTheRoundWithABeatenRecordSavedAndSpillIgjenStartsAgain() throws Exception {
        startRound();
        catchDrop(spawn("untilDrop"));
        // One catch scores 10, then three misses take all 3 lives; 10 beats the empty record of 0.
        for (int miss = 0; miss < 3; miss++) steer(spawn("untilDrop"), "drops", false);
        assertEquals("RESULTS", screen());
        assertEquals(10, preferences.getInt("best", 0));
        button();
        assertEquals("PLAYING", screen());
        assertEquals(3, number("lives"), 0); assertEquals(0, number("score"), 0);
    }

    @Test public void aRecordNotBeatenIsKept() throws Exception {
        preferences.edit().putInt("best", 50).commit();
        // One life left, so a single miss ends the round at 40, which is below the saved 50.
        startRound(); set(game, "score", 40); set(game, "lives", 1);
        steer(spawn("untilDrop"), "drops", false);
        assertEquals("RESULTS", screen());
        assertEquals(50, preferences.getInt("best", 0)); assertEquals(50, number("best"), 0);
    }

    // 5. Pause
    @Test public void pauseButtonBackAndThePausedActivityShowThePauseScreen() throws Exception {
        startRound();
        pauseButton();
        assertEquals("PAUSED", screen());
        // A second of frames while paused must not advance elapsed.
        play(1);
        assertEquals(0, number("elapsed"), 0);
        button();
        assertEquals("PLAYING", screen());
        controller.get().onBackPressed();
        assertEquals("PAUSED", screen());
        button();
        // Pausing the activity itself leaves the game on the pause screen after resume.
        controller.pause().resume();
        assertEquals("PAUSED", screen());
        button();
        assertEquals("PLAYING", screen());
        // Back from the pause screen finishes the activity.
        pauseButton(); controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    // 6. Prize wheel
    @Test public void theHundredthGiftOpensTheWheelWhosePrizeAppliesAfterTheSpin() throws Exception {
        // The catch is the 100th gift.
        startRound(); set(game, "giftsCaught", 99);
        catchDrop(spawn("untilDrop"));
        assertEquals("WHEEL", screen());
        // Pressing the button while the wheel spins leaves the wheel open; once 2400 ms have
        // passed, the button returns to play.
        button(); button();
        assertEquals("WHEEL", screen());
        frame(2400); button();
        assertEquals("PLAYING", screen());
        assertSame(get(game, "wheelPrize"), get(game, "effect"));
    }

    @Test public void theWheelStopsWithItsPrizeUnderThePointerIgnoresBackAndThePrizeLasts25SecondsOfPlay() throws Exception {
        // Already at 100 gifts, one frame opens the wheel.
        startRound(); set(game, "giftsCaught", 100); frame(40);
        controller.get().onBackPressed();
        assertEquals("WHEEL", screen()); assertFalse(controller.get().isFinishing());
        button(); frame(2400);
        float scale = number("scale");
        // Field point (210, 214) is read as the pixel under the pointer, which must carry the
        // prize's colour.
        int pixel = picture.getPixel((int) (number("left") + 210 * scale), (int) (number("top") + 214 * scale));
        assertEquals(number(get(game, "wheelPrize"), "color"), pixel, 0);
        button(); play(24);
        assertNotNull(get(game, "effect"));
        // 24 s of play, then 10 s paused that must not count, then 1.2 s more: past 25 s of play
        // the effect is gone.
        pauseButton(); frame(10000); button(); play(1.2f);
        assertNull(get(game, "effect"));
    }

    // 7. Sled bonus
    @Test public void theTenthCardOpensTheSledWhoseBonusIsAddedToTheScore() throws Exception {
        // The tenth card opens the sled intro.
        startRound(); set(game, "cards", 9);
        catchDrop(spawn("untilCard"));
        assertEquals("BONUS_INTRO", screen());
        float score = number("score");
        button();
        assertEquals("BONUS", screen()); assertEquals(0, number("cards"), 0);
        List<?> road = get(game, "sledDrops");
        Object gift = waitFor(road, "GIFT");
        // Keeping only this drop on the road means nothing else changes bonusPoints while
        // steering; a gift is worth 20 and a TINKA_GIFT 40.
        road.retainAll(List.of(gift)); steer(gift, "sledDrops", true);
        assertEquals(20, number("bonusPoints"), 0);
        Object tinka = waitFor(road, "TINKA_GIFT");
        float points = number("bonusPoints");
        road.retainAll(List.of(tinka)); steer(tinka, "sledDrops", true);
        assertEquals(points + 40, number("bonusPoints"), 0);
        // After 12 s the sled ends and its points are added to the score kept from before.
        play(12);
        assertEquals("PLAYING", screen());
        assertEquals(score + number("bonusPoints"), number("score"), 0);
    }

    @Test public void cardsBeyondTenAreKeptFortsettReturnsToTheSledAndATreeStopsTheBonusAtZero() throws Exception {
        // Eleven cards open the intro on the next frame; starting the sled uses ten and keeps one.
        startRound(); set(game, "cards", 11); frame(40);
        button();
        assertEquals("BONUS", screen()); assertEquals(1, number("cards"), 0);
        // Pause, then the same button returns to the sled, not to the round.
        pauseButton(); button();
        assertEquals("BONUS", screen());
        List<?> road = get(game, "sledDrops");
        Object tree = waitFor(road, "TREE");
        // A tree with 10 bonus points must take them to 0.
        road.retainAll(List.of(tree)); set(game, "bonusPoints", 10);
        steer(tree, "sledDrops", true);
        assertEquals(0, number("bonusPoints"), 0);
    }

    // 8. Music
    @Test public void theMusicButtonTogglesAndSavesTheMusicWhichIsReleasedWithTheActivity() throws Exception {
        // Every source reports 1000 ms long with no preparation delay, so the track loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        launch();
        MediaPlayer music = get(game, "music");
        assertTrue(music.isPlaying()); assertEquals("jul.wav", get(game, "musicTrack"));
        musicButton();
        assertFalse(music.isPlaying()); assertFalse(preferences.getBoolean("music", true));
        musicButton();
        assertTrue(music.isPlaying());
        controller.pause().stop().destroy();
        // END is the shadow player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test public void theMusicFollowsTheActivityAndTheScreensAndItsSettingIsKept() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        launch();
        MediaPlayer music = get(game, "music");
        controller.pause();
        assertFalse(music.isPlaying());
        controller.resume(); button();
        // A press that starts away from the music button and lifts on it must not toggle the
        // music.
        touch(MotionEvent.ACTION_DOWN, 60, 500); touch(MotionEvent.ACTION_UP, 180, 621);
        assertTrue(music.isPlaying()); assertTrue(preferences.getBoolean("music", true));
        pauseButton();
        assertFalse(music.isPlaying());
        // Ten cards and a frame open the sled intro; starting the sled switches the track.
        button(); set(game, "cards", 10); frame(40); button();
        assertEquals("slede.wav", get(game, "musicTrack"));
        MediaPlayer sled = get(game, "music");
        assertTrue(sled.isPlaying());
        musicButton();
        assertFalse(sled.isPlaying());
        controller.pause().stop().destroy();
        // A new launch reads music as off from preferences and creates no player.
        launch();
        assertFalse((Boolean) get(game, "musicEnabled")); assertNull(get(game, "music"));
    }

    // Harmless mistakes
    @Test public void aTapOutsideAButtonDoesNothingAndATrackThatCannotLoadLeavesTheGameSilent() throws Exception {
        // No media info provider is set here, so the track cannot load.
        launch();
        // Field point (180, 300) is not a button.
        tap(180, 300);
        assertEquals("HOME", screen());
        button(); play(1);
        assertEquals("PLAYING", screen()); assertNull(get(game, "music"));
    }
}
