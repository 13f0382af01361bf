/*
 * Drives the game screen under Robolectric. Each test opens the screen through the launcher
 * intent, clicks skill buttons and moves the paused main looper forward with idle so that delayed
 * turn steps run. start attaches a watcher to the message view that records every non-empty
 * message in messages. For each message it also records, in lockedAtMessage, whether all five
 * skill buttons were disabled at that moment. Tests then compare the message order, damage
 * figures, HP bar levels, boss choice, end-of-fight toast and score with the combatants' state.
 */
package com.lordanex.ryf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameWindTest {
    /**
     * Captures the first run of digits directly followed by " damage", for example 12 from "... 12
     * damage".
     */
    private static final Pattern DAMAGE = Pattern.compile("(\\d+) damage");
    /**
     * JUnit makes a new test instance per test, so these lists start empty in each test. They are
     * shared by every screen that start opens within that test.
     */
    private final List<String> messages = new ArrayList<>();
    /** For each message, whether all skill buttons were disabled when it showed. */
    private final List<Boolean> lockedAtMessage = new ArrayList<>();

    /** Opens the screen from the manifest's launcher intent and records every message it shows. */
    private GameWind start(Integer playerId) {
        // Asserting on the launcher intent also checks that the manifest makes GameWind the launch
        // activity of the package.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lordanex.ryf");
        assertNotNull("GameWind is the launcher activity", intent);
        // Without the extra, the test below expects boss1 at level 1; with id 4 it expects boss2
        // at level 5.
        if (playerId != null)
            intent.putExtra("game_player_id", playerId);
        // Taking the activity through visible attaches and lays out its views, so performClick and
        // enabled states behave as on a shown screen.
        final GameWind game = Robolectric.buildActivity(GameWind.class, intent).create().start().resume().visible().get();
        ((TextView) game.findViewById(R.id.message)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Empty text is skipped, so clearing the message view is not recorded as a
                // message.
                if (s.length() > 0) {
                    messages.add(s.toString());
                    boolean locked = true;
                    // locked stays true only if every one of the five buttons is disabled.
                    for (View button : buttons(game))
                        locked &= !button.isEnabled();
                    lockedAtMessage.add(locked);
                }
            }
        });
        return game;
    }

    private static void idle(long millis) {
        // Advances the paused looper's clock by millis and runs every task posted with a delay up
        // to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View[] buttons(GameWind game) {
        return new View[] {game.skillButton0, game.skillButton1, game.skillButton2, game.skillButton3, game.skillButton4};
    }

    private static int level(View hpBar) {
        // The tests expect level to equal hp * 100, so a full 100 hp shows as 10000.
        return ((ImageView) hpBar).getDrawable().getLevel();
    }

    /** Damage figures of the messages that start with prefix. */
    private List<Integer> damages(String prefix) {
        List<Integer> found = new ArrayList<>();
        for (String message : messages) {
            Matcher m = DAMAGE.matcher(message);
            // Only messages with the given prefix count, and from each one only the first damage
            // figure is taken.
            if (message.startsWith(prefix) && m.find())
                found.add(Integer.valueOf(m.group(1)));
        }
        return found;
    }

    @Test
    public void opensFromLauncherWithTheBossChosenByPlayerId() {
        GameWind first = start(null);
        // Runs the tasks posted during start-up so that the opening message and images are in
        // place before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.boss1, shadowOf(first.bossImage.getDrawable()).getCreatedFromResId());
        assertEquals(1, first.boss.level);
        assertEquals(10000, level(first.playerHpBar));
        assertEquals(10000, level(first.bossHpBar));
        assertEquals("Game Start!", ((TextView) first.findViewById(R.id.message)).getText().toString());

        GameWind later = start(4);
        assertEquals(R.drawable.boss2, shadowOf(later.bossImage.getDrawable()).getCreatedFromResId());
        assertEquals(5, later.boss.level);
    }

    @Test
    public void attackSkillRunsOneExchangeWithButtonsLocked() {
        GameWind game = start(null);
        game.skillButton3.performClick();
        for (View button : buttons(game))
            assertFalse(button.isEnabled());
        // 3000 ms covers both steps of one exchange: the player's hit and then the boss's reply.
        idle(3000);
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).startsWith("You attacked enemy,"));
        assertTrue(messages.get(1).startsWith("You are attacked,"));
        assertEquals(Arrays.asList(true, true), lockedAtMessage);
        // Both fighters start at 100 hp, so after one exchange each hp is 100 minus the damage
        // reported against it.
        assertEquals(100 - damages("You attacked enemy,").get(0), game.boss.hp);
        assertEquals(100 - damages("You are attacked,").get(0), game.player.hp);
        assertEquals(game.boss.hp * 100, level(game.bossHpBar));
        assertEquals(game.player.hp * 100, level(game.playerHpBar));
        for (View button : buttons(game))
            assertTrue(button.isEnabled());
        // The score starts at 100 and drops by one for each skill click, as the result text in the
        // last test also expects.
        assertEquals(99, game.score);
    }

    @Test
    public void defendSkillCutsTheBossReplyToAtMost34() {
        GameWind game = start(null);
        for (int turn = 0; turn < 2; turn++) {
            int hp = game.player.hp;
            game.skillButton0.performClick();
            // the boss's coin flip is taken back so that it strikes with its full bonus
            game.boss.clearDefending();
            idle(3000);
            assertTrue(game.skillButton0.isEnabled());
            assertTrue(game.player.isDefending());
            // Even with the boss's full bonus, a defended reply takes at most 34 hp in each of the
            // two turns.
            assertTrue(hp - game.player.hp <= 34);
        }
        assertEquals(2, damages("You are attacked,but defended successfully").size());
        // Two defended hits of at most 34 each, taken from 100, leave at least 100 - 68 = 32.
        assertTrue(game.player.hp >= 32);
    }

    @Test
    public void fightEndsWithTheResultAndLaterClicksOnlyRepeatIt() {
        GameWind game = start(null);
        int clicks = 0;
        // The loop stops at the first toast, which marks the end of the fight, or after 40 clicks.
        while (ShadowToast.getLatestToast() == null && clicks < 40) {
            // clicks % 3 cycles 0, 1, 2, so the buttons at index 2, 3 and 4 are used in turn.
            buttons(game)[2 + clicks % 3].performClick();
            clicks++;
            idle(3000);
        }
        boolean win = game.boss.hp == 0;
        assertTrue(win || game.player.hp == 0);
        // The win text carries the score 100 - clicks; for example, a win after 30 clicks reads
        // "your score:70".
        String result = win ? "Congratulate!\nYou win!\nyour score:" + (100 - clicks) : "It's a pity that you lose.";
        assertEquals(result, ShadowToast.getTextOfLatestToast());
        Combatant fallen = win ? game.boss : game.player;
        assertEquals(View.INVISIBLE, fallen.figureView.getVisibility());
        assertEquals(View.INVISIBLE, fallen.hpView.getVisibility());
        for (View button : buttons(game))
            assertTrue(button.isEnabled());

        // Clearing the recorded toasts makes the next check prove that a new toast was shown.
        ShadowToast.reset();
        // After the fight, a click only shows the result again: the buttons stay enabled, no
        // animation starts and the score does not change.
        game.skillButton1.performClick();
        assertEquals(result, ShadowToast.getTextOfLatestToast());
        assertTrue(game.skillButton1.isEnabled());
        assertNull(game.player.figureView.getAnimation());
        assertEquals(100 - clicks, game.score);
    }
}
