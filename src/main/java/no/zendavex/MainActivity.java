/*
 * A single-activity Android catching game drawn on one custom View on a fixed 360 by 640 logical
 * field, scaled and letterboxed to the screen. The activity forwards lifecycle events to Game,
 * which holds all the state. onDraw advances the simulation by a capped time step, using update
 * for the main round and updateBonus for the sled bonus, then paints the current Screen and asks
 * for another frame only while something is moving. Touches move the sack or sled target, press
 * menu buttons and toggle music. Screen changes call syncMusic so the looping track follows the
 * screen, and the best score and the music setting persist in SharedPreferences.
 */
package no.zendavex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public final class MainActivity extends Activity {
    private Game game;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        game = new Game(this);
        setContentView(game);
    }
    @Override protected void onPause() {
        // pause must run before setActive(false): it turns PLAYING or BONUS into PAUSED, so the
        // game waits on the pause menu when the app returns. setActive(false) then pauses the
        // music on any screen.
        super.onPause(); game.pause(); game.setActive(false);
    }
    @Override protected void onResume() {
        // setActive(true) restarts music only when the screen is not PAUSED, so a game paused in
        // onPause stays silent until the player taps Fortsett.
        super.onResume(); game.setActive(true);
    }
    /**
     * Releases the MediaPlayer held by the view before the activity is torn down.
     */
    @Override protected void onDestroy() { game.releaseMusic(); super.onDestroy(); }
    /**
     * During play, Back pauses instead of leaving. On WHEEL it does nothing. On HOME, PAUSED,
     * BONUS_INTRO and RESULTS it closes the activity as usual.
     */
    @Override public void onBackPressed() {
        if (game.screen == Screen.PLAYING || game.screen == Screen.BONUS) game.pause();
        else if (game.screen != Screen.WHEEL) super.onBackPressed();
    }

    /**
     * PAUSED is entered from PLAYING or BONUS, and the screen to return to is kept in
     * Game.beforePause.
     */
    private enum Screen { HOME, PLAYING, PAUSED, WHEEL, BONUS_INTRO, BONUS, RESULTS }
    /**
     * TREE and TINKA_GIFT are spawned only by updateBonus; the other kinds only by update.
     */
    private enum Kind { GIFT, SNOW, HEART, BEER, GRANDPA, OMA, TREE, TINKA_GIFT }
    /**
     * Each effect gives two multipliers: sackWidth is applied in sackRadius and fallSpeed in
     * update. For example, WIDE turns the 39 radius into 39 * 1.45 = 56.55, and FAST moves drops
     * 22% farther each frame.
     */
    private enum WheelEffect {
        WIDE("Stor sekk", "Sekken blir bredere", 0xFF397D6D, 1.45f, 1f),
        SLOW("Sakte fall", "Alt faller saktere", 0xFF416C9D, 1f, .75f),
        NARROW("Liten sekk", "Sekken blir smalere", 0xFFA34253, .68f, 1f),
        FAST("Raskt fall", "Alt faller fortere", 0xFF9A522D, 1f, 1.22f);
        final String label, description; final int color; final float sackWidth, fallSpeed;
        WheelEffect(String label, String description, int color, float sackWidth, float fallSpeed) {
            this.label = label; this.description = description; this.color = color;
            this.sackWidth = sackWidth; this.fallSpeed = fallSpeed;
        }
    }
    /**
     * y starts at 142, just under the HUD feedback line. speed is in logical pixels per second.
     * color is used only when the drop is drawn as a gift.
     */
    private static final class Drop { Kind kind; float x, y = 142, speed; final int color;
        Drop(Kind k, float x, float speed, int color){kind=k;this.x=x;this.speed=speed;this.color=color;} }

    private static final class Game extends View {
        /**
         * All game and drawing coordinates use this W by H logical space. SACK_Y is the line a
         * drop must cross to be caught.
         */
        static final float W = 360, H = 640, SACK_Y = 548, SACK_RADIUS = 39;
        static final int GOLD = 0xFFFFC772, CREAM = 0xFFFFEED0, RED = 0xFFB93A47;
        static final int[] GIFTS = {0xFFE96665, 0xFF55C497, 0xFF879EF2, 0xFFE9A449};
        static final WheelEffect[] WHEEL_EFFECTS = WheelEffect.values();
        /**
         * Both lengths are in seconds, measured on elapsed and bonusTime respectively.
         */
        static final float BEER_LENGTH = 4f, BONUS_LENGTH = 20f;
        /**
         * Every GIFTS_PER_SPIN gifts caught opens the wheel. CARDS_FOR_SLED caught GRANDPA drops
         * open the sled bonus.
         */
        static final int EFFECT_SECONDS = 25, GIFTS_PER_SPIN = 100, CARDS_FOR_SLED = 10;
        static final long SPIN_DURATION_MS = 2400;
        /**
         * With four effects, each wheel sector spans 90 degrees.
         */
        static final float SECTOR_ANGLE = 360f / WHEEL_EFFECTS.length;
        /**
         * One Paint is shared by every drawing helper. Each helper sets the color it needs before
         * drawing, and scenery clears the sky shader after use so later shapes are drawn flat.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Random random = new Random();
        final ArrayList<Drop> drops = new ArrayList<>();
        final ArrayList<Drop> sledDrops = new ArrayList<>();
        final Shader sky = new LinearGradient(0, 0, 0, H, 0xFF10223D, 0xFF28575D, Shader.TileMode.CLAMP);
        final SharedPreferences preferences;
        Bitmap grandpa, oma, hats, family;
        Screen screen=Screen.HOME, beforePause=Screen.PLAYING;
        /**
         * spinStarted of 0 marks a wheel that has not been spun yet; otherwise it holds the uptime
         * at which the spin began.
         */
        long lastFrame, spinStarted;
        /**
         * scale, left and top are recomputed in onDraw and reused by onTouchEvent to map touches
         * back to logical coordinates. targetX follows the finger, sackX chases it at a limited
         * speed, and catchX is the point that catching actually tests.
         */
        float scale=1, left, top, sackX, catchX, targetX, spinTarget;
        /**
         * The until* fields are countdowns in seconds, reduced by dt each update and reloaded when
         * they reach zero.
         */
        float elapsed, untilDrop, untilHeart, untilCard, untilOma, untilBeer, untilSledDrop;
        /**
         * effectUntil and beerUntil are absolute times on the elapsed clock, not countdowns.
         */
        float effectUntil, beerUntil, feedbackTime, sledX, bonusTime, sledFlash;
        /**
         * giftsSpawned counts gifts spawned since the last snowball, and the snowball rule in
         * update reads it.
         */
        int score, best, lives, streak, giftsCaught, giftsSpawned, bonusPoints, cards;
        /**
         * lastWheelAt is how many wheel screens this round has already triggered.
         */
        int lastWheelAt;
        boolean musicEnabled, musicPressed, active, tinkaSent; String feedback = ""; WheelEffect effect, wheelPrize;
        String musicTrack; MediaPlayer music;

        /**
         * A photo that fails to load stays null, and photo() then draws its fallback text instead.
         */
        Game(Context context) {
            super(context);
            preferences = context.getSharedPreferences("zendavex", MODE_PRIVATE);
            best = preferences.getInt("best", 0);
            musicEnabled = preferences.getBoolean("music", true);
            grandpa = loadPhoto("bestefar.jpg"); oma = loadPhoto("oma.jpg");
            hats = loadPhoto("luer.jpg"); family = loadPhoto("familie.jpg");
            setFocusable(true);
        }

        /**
         * Only the two running screens can be paused; from any other screen this call changes
         * nothing.
         */
        void pause() {
            if (screen == Screen.PLAYING || screen == Screen.BONUS) {
                beforePause = screen; screen = Screen.PAUSED; syncMusic(); invalidate();
            }
        }

        /**
         * Resets every per-round counter and timer but keeps best. The first gift arrives after
         * half a second, the first GRANDPA after 6 s and the first heart after 42 s.
         */
        void start() {
            drops.clear(); score = 0; lives = 3; giftsCaught = streak = cards = 0; lastWheelAt = 0;
            giftsSpawned = 0;
            effect = null; spinTarget = 0; feedbackTime = 0;
            elapsed = 0; untilDrop = .5f; untilHeart = 42f; untilCard = 6f; untilOma = 17f;
            untilBeer = 14f;
            beerUntil = 0; bonusPoints = 0;
            targetX = sackX = catchX = W / 2f; resumeGame();
        }

        /**
         * Shared by start, the wheel's Fortsett button and the end of the bonus; each of these
         * returns to PLAYING through this method.
         */
        void resumeGame() {
            // restart the frame clock so the first update gets a small time step
            lastFrame = SystemClock.uptimeMillis();
            screen = Screen.PLAYING; syncMusic(); invalidate();
        }

        /**
         * An expired effect is dropped first, so sackRadius and the fall speed below already use
         * the normal sizes for this frame.
         */
        void update(float dt) {
            elapsed += dt;
            if (effect != null && elapsed >= effectUntil) effect = null;
            // The sack moves at most 870 logical pixels per second toward the finger. At dt =
            // 0.016 that is about 13.9 pixels per frame.
            float maxMove = 870 * dt, requested = clampSackX(targetX);
            sackX += Math.max(-maxMove, Math.min(maxMove, requested - sackX));
            // Clamped again because the radius may have grown this frame when a NARROW effect
            // ended.
            sackX = clampSackX(sackX);
            // after a beer the catch point sways sideways
            catchX = clampSackX(sackX +
                    (elapsed < beerUntil ? (float) Math.sin(elapsed * 15) * 24f : 0f));
            feedbackTime -= dt; untilCard -= dt; untilOma -= dt; untilBeer -= dt;
            // Reloads give a GRANDPA every 8 to 11 s, an OMA every 25 to 33 s and a BEER every 20
            // to 31 s.
            if (untilCard <= 0) { spawn(Kind.GRANDPA); untilCard = 8 + random.nextInt(4); }
            if (untilOma <= 0) { spawn(Kind.OMA); untilOma = 25 + random.nextInt(9); }
            if (untilBeer <= 0) { spawn(Kind.BEER); untilBeer = 20 + random.nextInt(12); }
            untilDrop -= dt; untilHeart -= dt;
            // A snowball replaces a gift only after 18 s and after at least two gifts since the
            // last one. Its chance is 0.1 + elapsed/1150, capped at 0.28: at 60 s it is about
            // 0.152. The gap between spawns shrinks from 1.52 s to a floor of 0.48 s, which is
            // reached at elapsed = 301.6 s.
            if (untilDrop <= 0) {
                boolean snowball = elapsed > 18 && giftsSpawned >= 2 && random.nextFloat() <
                        Math.min(.28f, .1f + elapsed / 1150f);
                spawn(snowball ? Kind.SNOW : Kind.GIFT);
                giftsSpawned = snowball ? 0 : giftsSpawned + 1;
                untilDrop = Math.max(.48f, 1.52f - elapsed / 290f);
            }
            if (untilHeart <= 0) { spawn(Kind.HEART); untilHeart = 36 + random.nextInt(14); }

            // A drop is caught only in the frame its y crosses SACK_Y, so each drop is tested once
            // against the sack whatever the frame length. Past y = 595 it is removed, and only a
            // missed GIFT costs a life. The loop stops once the last life is lost, so nothing more
            // is collected after RESULTS.
            for (Iterator<Drop> i = drops.iterator(); i.hasNext();) {
                Drop d = i.next(); float old = d.y;
                d.y += d.speed * dt * (effect == null ? 1 : effect.fallSpeed);
                if (old < SACK_Y && d.y >= SACK_Y && Math.abs(d.x - catchX) <=
                        sackRadius() + 7) {
                    i.remove(); collect(d.kind);
                } else if (d.y > 595) {
                    i.remove(); if (d.kind == Kind.GIFT) loseLife("Mistet en pakke");
                }
                if (screen == Screen.RESULTS) break;
            }
            // The bonus is checked before the wheel. If both are due in the same frame, the wheel
            // condition stays true and opens on the first update after the bonus returns to
            // PLAYING. Neither opens once the round has reached RESULTS.
            if (screen == Screen.PLAYING && cards >= CARDS_FOR_SLED) {
                screen = Screen.BONUS_INTRO; syncMusic();
            } else if (screen == Screen.PLAYING && giftsCaught / GIFTS_PER_SPIN > lastWheelAt) {
                // For example, 100 caught gifts gives lastWheelAt = 1, and the next wheel comes at
                // 200.
                lastWheelAt = giftsCaught / GIFTS_PER_SPIN;
                spinStarted = 0;
                screen = Screen.WHEEL;
            }
        }

        /**
         * Fall speed starts at 105 and grows by 0.76 per second up to 340, which is reached at
         * about 309 s. x falls between 28 and 332, and every drop gets a random gift color even
         * though only gifts use it.
         */
        void spawn(Kind kind) {
            float speed = 105 + Math.min(235, elapsed * .76f);
            drops.add(new Drop(kind, 28 + random.nextFloat() * 304,
                    speed, GIFTS[random.nextInt(GIFTS.length)]));
        }

        void collect(Kind kind) {
            switch (kind) {
                case OMA:
                    // OMA and HEART share one rule: a life below the cap of 3, otherwise 25
                    // points.
                    if (lives < 3) { lives++; showFeedback("nei bjørnemann!  +1 liv"); }
                    else { score += 25; showFeedback("nei bjørnemann!  +25"); }
                    break;
                case GRANDPA:
                    cards++; score += 15;
                    showFeedback("Bestefar! " + cards + "/" + CARDS_FOR_SLED);
                    break;
                case BEER:
                    // A new beer restarts the 4 s window from now instead of adding to it.
                    beerUntil = elapsed + BEER_LENGTH;
                    showFeedback("Nissen skulle bare smake …");
                    break;
                case SNOW: loseLife("Snøball!"); break;
                case HEART:
                    if (lives < 3) { lives++; showFeedback("+1 liv"); }
                    else { score += 25; showFeedback("+25 poeng"); }
                    break;
                case GIFT:
                    score += 10; giftsCaught++;
                    // streak counts consecutive caught gifts and is reset by loseLife. The fifth
                    // gift in a row scores 10 + 25 = 35.
                    if (++streak % 5 == 0) { score += 25; showFeedback("Pakkerekke! +25"); }
                    break;
                default: break;
            }
        }

        /**
         * The round ends when lives reaches 0. The best score is written only at that point, with
         * apply() saving in the background.
         */
        void loseLife(String reason) {
            streak = 0; lives--; showFeedback(reason);
            if (lives == 0) {
                screen = Screen.RESULTS; syncMusic();
                if (score > best) { best = score; preferences.edit().putInt("best", best).apply(); }
            }
        }

        /**
         * try-with-resources closes the asset stream. A missing asset gives null, and so can an
         * undecodable image.
         */
        Bitmap loadPhoto(String name) {
            try (InputStream input = getContext().getAssets().open(name)) {
                return BitmapFactory.decodeStream(input);
            } catch (IOException error) { return null; }
        }

        void setActive(boolean active) { this.active = active; syncMusic(); }

        void releaseMusic() {
            if (music != null) music.release();
            music = null; musicTrack = null;
        }

        /**
         * Music pauses when the app is inactive, music is off or the game is PAUSED; the player is
         * paused, not released, so resuming continues the same track. Only BONUS uses the sled
         * track, and every other screen plays the main one. A track change rebuilds the player,
         * and any failure leaves music null and the game silent.
         */
        void syncMusic() {
            if (!active || !musicEnabled || screen == Screen.PAUSED) {
                if (music != null && music.isPlaying()) music.pause(); return;
            }
            String track = screen == Screen.BONUS ? "slede.wav" : "jul.wav";
            if (!track.equals(musicTrack)) {
                releaseMusic();
                // openFd needs the asset stored uncompressed; otherwise it throws an IOException,
                // which the catch below handles.
                try (AssetFileDescriptor file = getContext().getAssets().openFd(track)) {
                    music = new MediaPlayer();
                    music.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    // The offset and length pick the asset's bytes out of the descriptor that
                    // openFd returns.
                    music.setDataSource(file.getFileDescriptor(),
                            file.getStartOffset(), file.getLength());
                    music.setVolume(.40f, .40f); music.setLooping(true); music.prepare();
                    // musicTrack is set only after prepare succeeds, so a failed load is tried
                    // again on the next syncMusic call.
                    musicTrack = track;
                } catch (IOException | RuntimeException error) { releaseMusic(); }
            }
            if (music != null && !music.isPlaying()) music.start();
        }

        /**
         * Only ten cards are spent, so any extra cards carry over toward the next bonus. lastFrame
         * is reset so the time spent on the intro is not counted as the first step.
         */
        void startBonus() {
            cards -= CARDS_FOR_SLED; sledDrops.clear(); bonusPoints = 0; bonusTime = sledFlash = 0;
            sledX = targetX = W / 2; untilSledDrop = .25f; tinkaSent = false;
            lastFrame = SystemClock.uptimeMillis(); screen = Screen.BONUS;
            syncMusic(); invalidate();
        }

        void updateBonus(float dt) {
            bonusTime += dt; sledFlash -= dt;
            // The sled moves at up to 1000 pixels per second toward targetX and is not clamped
            // here; onTouchEvent already limits targetX to 46..314.
            float move = 1000 * dt; sledX += Math.max(-move, Math.min(move, targetX - sledX));
            if ((untilSledDrop -= dt) <= 0) {
                // Every 0.39 s a drop appears in one of five lanes at x = 52, 116, 180, 244 or
                // 308, and 38% of them are trees. Speed is 288 at the start and 388 at 20 s.
                Kind kind = random.nextFloat() < .38f ? Kind.TREE : Kind.GIFT;
                float speed = 288 + bonusTime * 5;
                sledDrops.add(new Drop(kind, 52 + random.nextInt(5) * 64, speed,
                        GIFTS[random.nextInt(GIFTS.length)]));
                untilSledDrop = .39f;
            }
            // The golden drop appears once, at 8.6 s, when the runner drawn in drawSled leaves the
            // screen. It starts at x 370 and slides left at 270 px/s until it stops at lane 244,
            // which takes about 0.47 s.
            if (!tinkaSent && bonusTime >= 8.6f) {
                tinkaSent = true;
                // Tinka's gift enters from the right edge and slides onto the road while falling.
                Drop tinkaGift = new Drop(Kind.TINKA_GIFT, 370, 340, GOLD);
                tinkaGift.y = 260; sledDrops.add(tinkaGift);
            }
            for (Iterator<Drop> i = sledDrops.iterator(); i.hasNext();) {
                Drop d = i.next(); float old = d.y;
                d.y += d.speed * dt;
                if (d.kind == Kind.TINKA_GIFT) d.x = Math.max(244, d.x - 270 * dt);
                // The sled catches within 31 pixels of sledX on the frame a drop crosses SACK_Y. A
                // tree takes 15 points, never going below 0, and sets a 1 s flash; a gift gives 20
                // and the golden one 40.
                if (old < SACK_Y && d.y >= SACK_Y && Math.abs(d.x - sledX) < 31) {
                    if (d.kind == Kind.TREE) { bonusPoints = Math.max(0, bonusPoints - 15); sledFlash = 1f; }
                    else bonusPoints += d.kind == Kind.TINKA_GIFT ? 40 : 20;
                    i.remove();
                } else if (d.y > H + 30) i.remove();
            }
            // After 20 s the points are added to score. targetX is set back to sackX so the sack
            // does not slide toward where the finger left the sled.
            if (bonusTime >= BONUS_LENGTH) {
                score += bonusPoints; targetX = sackX; showFeedback("Sledebonus +" + bonusPoints);
                resumeGame();
            }
        }

        float sackRadius() {
            return SACK_RADIUS * (effect == null ? 1 : effect.sackWidth);
        }

        /**
         * Keeps the whole sack inside the field. With the normal radius of 39, x is held between
         * 39 and 321.
         */
        float clampSackX(float value) {
            float radius = sackRadius();
            return Math.max(radius, Math.min(W - radius, value));
        }

        /**
         * Returns 0 before the spin starts and then rises to 1 over 2.4 s; for example, 1200 ms
         * into the spin gives 0.5.
         */
        float spinProgress(long now) {
            return spinStarted == 0 ? 0 : Math.min(1f, (now - spinStarted) / (float) SPIN_DURATION_MS);
        }

        void spinWheel(long now) {
            // The prize is selected when the spin starts, then revealed after it settles.
            int index = random.nextInt(WHEEL_EFFECTS.length);
            wheelPrize = WHEEL_EFFECTS[index];
            // Five full turns minus the angle of the chosen sector's center from the top, so the
            // spin ends with that center under the pointer. For index 2: 1800 - 2.5 * 90 = 1575
            // degrees, and that sector's center at 135 degrees ends at 135 + 1575 = 1710, which is
            // -90 after whole turns, the top.
            spinTarget = 5 * 360 - (index + .5f) * SECTOR_ANGLE;
            spinStarted = now; invalidate();
        }

        /**
         * Only update counts feedbackTime down, so a message stays frozen on screens where update
         * does not run.
         */
        void showFeedback(String message) { feedback = message; feedbackTime = 1.4f; }

        @Override protected void onDraw(Canvas canvas) {
            long now = SystemClock.uptimeMillis();
            if (screen == Screen.PLAYING || screen == Screen.BONUS) {
                // dt is capped at 45 ms, so a long gap between frames advances the game by at most
                // one short step.
                float dt = Math.min(.045f, (now - lastFrame) / 1000f);
                if (screen == Screen.BONUS) updateBonus(dt); else update(dt);
                lastFrame = now;
            }
            canvas.drawColor(0xFF10223D);
            // Fits the field to the view and centers it. For example, a 1080 by 2400 view gives
            // scale = min(3, 3.75) = 3, left 0 and top (2400 - 1920) / 2 = 240.
            scale = Math.min(getWidth() / W, getHeight() / H);
            left = (getWidth() - W * scale) / 2; top = (getHeight() - H * scale) / 2;
            canvas.save(); canvas.translate(left, top); canvas.scale(scale, scale);
            canvas.clipRect(0, 0, W, H);
            scenery(canvas);
            if (screen == Screen.PLAYING || screen == Screen.PAUSED || screen == Screen.WHEEL) drawRound(canvas);
            if (screen == Screen.WHEEL) drawWheel(canvas, spinProgress(now));
            else if (screen == Screen.BONUS || (screen == Screen.PAUSED && beforePause == Screen.BONUS)) {
                drawSled(canvas);
                if (screen == Screen.PAUSED) drawMenu(canvas);
            }
            else if (screen == Screen.BONUS_INTRO) drawBonusIntro(canvas);
            else if (screen != Screen.PLAYING) drawMenu(canvas);
            drawMusicButton(canvas); canvas.restore();
            // The redraw loop runs only during play and while the wheel turns; static screens are
            // redrawn by invalidate calls from touches and state changes.
            if (screen == Screen.PLAYING || screen == Screen.BONUS ||
                    (screen == Screen.WHEEL && spinStarted != 0 && spinProgress(now) < 1f))
                postInvalidateOnAnimation();
        }

        /**
         * Snowflake positions come only from their index and elapsed, so the flakes stand still
         * whenever elapsed stops advancing. Each flake's y wraps within 0..590.
         */
        void scenery(Canvas canvas) {
            paint.setShader(sky); canvas.drawRect(0, 0, W, H, paint); paint.setShader(null);
            circle(canvas, 277, 137, 42, 0xFFF9DEB0);
            for (int i = 0; i < 55; i++)
                circle(canvas, (i * 137 + 11) % (int)W, (elapsed * (9 + i % 12) +
                        (i * 67 + 23) % 590) % 590, 1 + (i % 3) * .45f, 0x9ADBF3F8);
            for (int i = 0; i < 9; i++) {
                float x = i * 48 - 10, baseY = 585 + (i % 2) * 17;
                triangle(canvas, x, baseY - 110 - (i % 3) * 13, x - 32, baseY, x + 32, baseY, 0xFF204651);
                triangle(canvas, x, baseY - 78, x - 39, baseY + 11, x + 39, baseY + 11, 0xFF173D47);
            }
            paint.setColor(0xFFBBD8DF); canvas.drawOval(-85, 581, 415, 719, paint);
            paint.setColor(0xFFE4EEF1); canvas.drawOval(-37, 599, 488, 740, paint);
        }

        void drawRound(Canvas canvas) {
            roundRect(canvas, 12, 17, 348, 90, 18, 0xE81A2C44);
            label(canvas, "POENG", 62, 43, 11, GOLD, true);
            label(canvas, String.valueOf(score), 62, 72, 25, CREAM, true);
            label(canvas, formatTime(), 160, 59, 19, CREAM, true);
            for (int i = 0; i < 3; i++) heart(canvas, 213 + i * 22, 54, 9, i < lives ? 0xFFF08181 : 0xFF506477);
            roundRect(canvas, 284, 30, 334, 77, 12, 0xFF34485D);
            roundRect(canvas, 301, 45, 307, 62, 2, CREAM); roundRect(canvas, 312, 45, 318, 62, 2, CREAM);
            // Without an effect it shows the gifts left until the next wheel: 130 caught gives 70.
            // With an effect it shows the seconds left, rounded up.
            label(canvas, effect == null ? (GIFTS_PER_SPIN - giftsCaught % GIFTS_PER_SPIN) +
                    " pakker til hjulet" : effect.label + "  ·  " +
                    (int) Math.ceil(effectUntil - elapsed) + " s", 102, 109, 11, CREAM, true);
            label(canvas, "Bestefar " + cards + "/" + CARDS_FOR_SLED, 265, 109, 13, GOLD, true);
            if (feedbackTime > 0) label(canvas, feedback, W / 2, 132, 15, GOLD, true);

            for (Drop d : drops) {
                if (d.kind == Kind.GRANDPA) photo(canvas, grandpa, d.x, d.y, 37, 48, GOLD, "B");
                else if (d.kind == Kind.OMA) photo(canvas, oma, d.x, d.y, 37, 48, 0xFFFF8990, "O");
                else if (d.kind == Kind.HEART) { heart(canvas, d.x, d.y, 13, 0xFFDC9A59); heart(canvas, d.x, d.y, 8, CREAM); }
                else if (d.kind == Kind.BEER) {
                    roundRect(canvas, d.x + 6, d.y - 7, d.x + 17, d.y + 8, 4, CREAM);
                    roundRect(canvas, d.x - 11, d.y - 12, d.x + 11, d.y + 14, 5, 0xFFE3A344);
                    roundRect(canvas, d.x - 11, d.y - 13, d.x + 11, d.y - 5, 4, CREAM);
                } else if (d.kind == Kind.SNOW) { circle(canvas, d.x, d.y, 13, 0xFFC2E1FA); circle(canvas, d.x - 3, d.y - 4, 8, 0xFFF4FDFF); }
                else if (d.kind == Kind.GIFT) gift(canvas, d.x, d.y, d.color);
            }
            // the sack wobbles while the beer lasts
            float drawn = sackRadius() + 3;
            canvas.save();
            // The wobble rotates only the drawing, by up to 9 degrees around the sack; catching
            // uses catchX, which sways on its own in update.
            if (elapsed < beerUntil)
                canvas.rotate((float) Math.sin(elapsed * 20) * 9, catchX, SACK_Y + 22);
            roundRect(canvas, catchX - drawn, SACK_Y + 1, catchX + drawn, SACK_Y + 47, 19, RED);
            roundRect(canvas, catchX - drawn, SACK_Y - 4, catchX + drawn, SACK_Y + 10, 6, GOLD);
            label(canvas, "✦", catchX, SACK_Y + 35, 24, CREAM, true);
            canvas.restore();
        }

        /**
         * Draws a bordered frame and stretches the bitmap into it with a 3 pixel inset, without
         * keeping the image's aspect ratio.
         */
        void photo(Canvas canvas, Bitmap image, float x, float y, float w, float h, int border, String fallback) {
            float l = x - w / 2, t = y - h / 2, r = x + w / 2, b = y + h / 2;
            roundRect(canvas, l, t, r, b, 6, border);
            if (image != null) {
                paint.setFilterBitmap(true);
                canvas.drawBitmap(image, null, new RectF(l + 3, t + 3, r - 3, b - 3), paint);
            } else label(canvas, fallback, x, y + 5, 17, 0xFF192E44, true);
        }

        /**
         * These bounds are the same rectangle that onTouchEvent tests for the music toggle.
         */
        void drawMusicButton(Canvas canvas) {
            roundRect(canvas, 112, 606, 248, 636, 10, 0xE81A2C44);
            label(canvas, musicEnabled ? "Musikk på" : "Musikk av", W / 2, 626, 13, CREAM, true);
        }

        void drawBonusIntro(Canvas canvas) {
            roundRect(canvas, 22, 118, 338, 510, 22, 0xFF192E44);
            label(canvas, "BESTEFARS SLEDEBANE", W / 2, 155, 18, GOLD, true);
            photo(canvas, hats, W / 2, 271, 192, 178, GOLD, "Bestefar og Oma");
            label(canvas, "Kolles e d me gutn", W / 2, 387, 21, CREAM, true);
            label(canvas, "Samle pakker. Sving unna grantrær!", W / 2, 410, 13, CREAM, false);
            button(canvas, "Kjør slede");
        }

        void drawSled(Canvas canvas) {
            paint.setColor(0xFFB6DBEA); canvas.drawRect(18, 88, 342, SACK_Y + 54, paint);
            paint.setColor(0xFFDCEDF3); canvas.drawRect(35, 88, 325, SACK_Y + 54, paint);
            // The road-edge posts scroll down at 390 px/s and wrap every 74 pixels; at bonusTime
            // 0.1 the shift is 39.
            float shift = (bonusTime * 390) % 74;
            for (int i = 0; i < 8; i++) {
                float y = 83 + i * 74 + shift;
                roundRect(canvas, 29, y, 35, y + 34, 2, 0xFF7EACBD);
                roundRect(canvas, 325, y, 331, y + 34, 2, 0xFF7EACBD);
            }
            for (Drop d : sledDrops) {
                if (d.kind == Kind.TREE) {
                    triangle(canvas, d.x, d.y - 29, d.x - 21, d.y + 18, d.x + 21, d.y + 18, 0xFF2B6657);
                } else { gift(canvas, d.x, d.y, d.color); if (d.kind == Kind.TINKA_GIFT) label(canvas, "×2", d.x, d.y - 19, 14, 0xFF192E44, true); }
            }
            // The runner moves from x -22 at 7 s to about 391 at 8.6 s, just off the right edge,
            // where updateBonus then spawns the golden gift at x 370.
            if (bonusTime >= 7 && bonusTime < 8.6f) {
                // Tinka runs in from the left carrying a gift.
                float runner = -22 + (bonusTime - 7) * 258, y = 246;
                roundRect(canvas, runner - 15, y - 2, runner + 14, y + 14, 6, 0xFF9F633B);
                circle(canvas, runner + 15, y - 1, 9, 0xFF9F633B); circle(canvas, runner + 10, y - 5, 4, 0xFF593B33); circle(canvas, runner + 23, y + 1, 4, 0xFF593B33);
                float run = (float) Math.sin(bonusTime * 40) * 5;
                roundRect(canvas, runner - 12 + run, y + 9, runner - 7 + run, y + 20, 2, 0xFF593B33);
                roundRect(canvas, runner + 5 - run, y + 9, runner + 10 - run, y + 20, 2, 0xFF593B33);
                triangle(canvas, runner - 12, y + 4, runner - 24, y - 8, runner - 18, y + 6, 0xFF9F633B);
                gift(canvas, runner + 26, y + 1, GOLD);
            }
            roundRect(canvas, 14, 17, 346, 86, 17, 0xFF192E44);
            label(canvas, "SLEDEBONUS", 79, 43, 11, GOLD, true);
            label(canvas, "+" + bonusPoints, 79, 69, 20, CREAM, true);
            label(canvas, (int) Math.ceil(BONUS_LENGTH - bonusTime) + " s", 189, 59, 19, CREAM, true);
            roundRect(canvas, 284, 30, 334, 77, 12, 0xFF34485D);
            label(canvas, "Ⅱ", 309, 61, 22, CREAM, true);
            // The shout is shown from 7 s to 9.4 s, and during that time it hides the tree
            // message.
            if (bonusTime >= 7 && bonusTime < 9.4f) label(canvas, "NEI TINKA!!!", W / 2, 123, 23, 0xFF792840, true);
            else if (sledFlash > 0) label(canvas, "nei bjørnemann!", W / 2, 123, 19, 0xFF792840, true);
            roundRect(canvas, sledX - 26, SACK_Y - 15, sledX + 26, SACK_Y + 28, 12, RED);
            roundRect(canvas, sledX - 23, SACK_Y + 22, sledX + 23, SACK_Y + 30, 4, GOLD);
            photo(canvas, grandpa, sledX, SACK_Y + 1, 30, 34, GOLD, "B");
        }

        void drawWheel(Canvas canvas, float progress) {
            canvas.drawColor(0xB509172A);
            roundRect(canvas, 24, 143, 336, 510, 22, 0xFF192E44);
            label(canvas, (lastWheelAt * GIFTS_PER_SPIN) + " pakker fanget!", W / 2, 173, 22, GOLD, true);
            // cubic ease-out: starts fast and slows down to a stop
            float eased = 1 - (1 - progress) * (1 - progress) * (1 - progress);
            // The wheel turns from 0 to spinTarget, so at progress 1 it rests exactly at the
            // chosen sector.
            float rotation = spinTarget * eased;
            float cx = W / 2, cy = 299, radius = 107;
            circle(canvas, cx, cy, radius, GOLD);
            canvas.save(); canvas.rotate(rotation, cx, cy);
            for (int i = 0; i < WHEEL_EFFECTS.length; i++) {
                WheelEffect e = WHEEL_EFFECTS[i]; float a = -90 + i * SECTOR_ANGLE;
                paint.setColor(e.color);
                // Sector i is drawn clockwise from the top at -90 + i * 90 degrees. This matches
                // the index arithmetic in spinWheel.
                canvas.drawArc(cx - 102, cy - 102, cx + 102, cy + 102, a, SECTOR_ANGLE, true, paint);
                double r = Math.toRadians(a + SECTOR_ANGLE / 2);
                label(canvas, e.label, cx + (float) Math.cos(r) * 63,
                        cy + (float) Math.sin(r) * 63 + 4, 12, CREAM, true);
            }
            canvas.restore();
            circle(canvas, cx, cy, 12, GOLD); triangle(canvas, cx - 11, cy - 111, cx + 11, cy - 111, cx, cy - 89, GOLD);
            // Shows the spin button before the spin, the prize and Fortsett after it settles, and
            // a waiting line in between.
            if (spinStarted == 0) button(canvas, "Snurr hjulet");
            else if (progress >= 1) {
                label(canvas, wheelPrize.description + " i " + EFFECT_SECONDS + " sekunder", W / 2, 423, 15, CREAM, true);
                button(canvas, "Fortsett");
            } else label(canvas, "Hjulet snurrer …", W / 2, 464, 17, CREAM, true);
        }

        /**
         * Called for HOME, PAUSED and RESULTS, so the last branch draws the results screen.
         */
        void drawMenu(Canvas canvas) {
            roundRect(canvas, 24, 170, 336, 508, 22, 0xF0192E44);
            if (screen == Screen.HOME) {
                gift(canvas, W / 2, 214, RED);
                label(canvas, "Nissens", W / 2, 262, 29, GOLD, true);
                label(canvas, "zendavex", W / 2, 305, 41, CREAM, true);
                label(canvas, "Dra sekken og fang pakkene.", W / 2, 344, 16, CREAM, false);
                label(canvas, "Unngå snøballer. Fang pepperkakehjerter.", W / 2, 371, 13, CREAM, false);
                label(canvas, "Din rekord  " + best, W / 2, 411, 17, GOLD, true);
                button(canvas, "Spill");
            } else if (screen == Screen.PAUSED) {
                label(canvas, "Pause", W / 2, 287, 41, CREAM, true);
                label(canvas, score + " poeng  ·  " + formatTime(), W / 2, 347, 20, GOLD, true);
                button(canvas, "Fortsett");
            } else {
                label(canvas, "Runden er over", W / 2, 207, 26, CREAM, true);
                photo(canvas, family, W / 2, 270, 83, 97, GOLD, "God jul");
                label(canvas, score + " poeng", W / 2, 346, 27, GOLD, true);
                label(canvas, "Spilletid  " + formatTime(), W / 2, 371, 16, CREAM, false);
                label(canvas, "Din rekord  " + best, W / 2, 397, 17, CREAM, true);
                button(canvas, "Spill igjen");
            }
        }

        /**
         * Minutes and zero-padded seconds of elapsed; for example, 125.7 s gives 2:05.
         */
        String formatTime() {
            int seconds = (int) elapsed; return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
        }
        /**
         * Every menu button uses this one rectangle, and onTouchEvent tests the same 66..294 by
         * 435..481 bounds.
         */
        void button(Canvas canvas, String text) {
            roundRect(canvas, 66, 435, 294, 481, 14, GOLD);
            label(canvas, text, W / 2, 465, 20, 0xFF192E44, true);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Undoes the letterbox transform from onDraw to get logical field coordinates.
            float x = (event.getX() - left) / scale, y = (event.getY() - top) / scale;
            int action = event.getActionMasked();
            // The music toggle is tested before the screen checks, so it works on every screen.
            // Its bounds match drawMusicButton. It takes only a touch that also went down on it,
            // so a sack drag lifted there does not toggle the music.
            boolean onMusic = x >= 112 && x <= 248 && y >= 606 && y <= 636;
            if (action == MotionEvent.ACTION_DOWN) musicPressed = onMusic;
            if (action == MotionEvent.ACTION_UP && musicPressed && onMusic) {
                musicEnabled = !musicEnabled;
                preferences.edit().putBoolean("music", musicEnabled).apply();
                syncMusic(); invalidate(); return true;
            }
            if (screen == Screen.PLAYING || screen == Screen.BONUS) {
                // A touch starting on the pause box pauses the game; any other down or move during
                // play moves the target. The sack's target is clamped later by clampSackX, the
                // sled's here.
                if (action == MotionEvent.ACTION_DOWN && x >= 284 && x <= 334 && y >= 30 && y <= 77) pause();
                else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
                    targetX = screen == Screen.BONUS ? Math.max(46, Math.min(W - 46, x)) : x;
            } else if (action == MotionEvent.ACTION_UP && x >= 66 && x <= 294 && y >= 435 && y <= 481) {
                performClick();
                if (screen == Screen.WHEEL) {
                    long now = SystemClock.uptimeMillis();
                    // The first tap spins the wheel, taps during the spin are ignored, and a tap
                    // after it settles applies the prize.
                    if (spinStarted == 0) spinWheel(now);
                    else if (spinProgress(now) >= 1f) {
                        // The effect is timed on elapsed, so pausing, the wheel screen and the
                        // bonus do not use it up.
                        effect = wheelPrize; effectUntil = elapsed + EFFECT_SECONDS; resumeGame();
                    }
                }
                else if (screen == Screen.BONUS_INTRO) startBonus();
                else if (screen == Screen.PAUSED) { lastFrame = SystemClock.uptimeMillis(); screen = beforePause; syncMusic(); invalidate(); }
                else start();
            }
            // Every event is consumed, so the view keeps receiving the moves and the up of each
            // gesture.
            return true;
        }
        @Override public boolean performClick() { super.performClick(); return true; }

        void gift(Canvas c, float x, float y, int color) {
            roundRect(c, x - 13, y - 9, x + 13, y + 13, 3, color);
            roundRect(c, x - 15, y - 10, x + 15, y - 4, 2, color);
            roundRect(c, x - 2, y - 10, x + 2, y + 13, 1, CREAM);
            circle(c, x - 4, y - 12, 4, CREAM); circle(c, x + 4, y - 12, 4, CREAM);
        }

        /**
         * s is the half-width: two circles form the lobes and a triangle forms the point, which
         * reaches y + s.
         */
        void heart(Canvas c, float x, float y, float s, int color) {
            circle(c, x - .48f * s, y - .3f * s, .53f * s, color);
            circle(c, x + .48f * s, y - .3f * s, .53f * s, color);
            triangle(c, x - s, y - .12f * s, x + s, y - .12f * s, x, y + s, color);
        }

        void triangle(Canvas c, float ax, float ay, float bx, float by, float cx, float cy, int color) {
            // A new Path is built for each triangle, including the scenery trees drawn every
            // frame.
            Path path = new Path(); path.moveTo(ax, ay); path.lineTo(bx, by); path.lineTo(cx, cy); path.close();
            paint.setColor(color); c.drawPath(path, paint);
        }

        void circle(Canvas canvas, float x, float y, float radius, int color) {
            paint.setColor(color); canvas.drawCircle(x, y, radius, paint);
        }

        void roundRect(Canvas canvas, float left, float top, float right, float bottom, float radius, int color) {
            paint.setColor(color); canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        }

        /**
         * Text is centered on x, and y is its baseline. Alignment, typeface and size are set on
         * the shared paint on every call, so the next label does not inherit them.
         */
        void label(Canvas canvas, String text, float x, float y, float size, int color, boolean bold) {
            paint.setColor(color); paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT); paint.setTextSize(size);
            canvas.drawText(text, x, y, paint);
        }
    }
}
