/*
 * Tests the event scripts and their effects on Game state. Each test drives EventScript.update by
 * hand with an off-screen Graphics, so one call is one frame, and presses FIRE through keyPressed.
 * A headless MicroEmulator runs GameMIDlet once for the whole class, which gives the canvases a
 * display and lets the last test check the started game. Each test gets a fresh Game, so flags,
 * items and party stats start at their initial values, but static fields such as returnX carry
 * over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class EventScriptTest {
    static Graphics GRAPHICS;
    Game game;

    @BeforeClass
    public static void startPhone() {
        // Runs GameMIDlet in the emulator with an in-memory record store, so Canvas and Display
        // calls have a running MIDP environment.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        // A 176 x 176 off-screen target for update calls; no test checks its pixels.
        GRAPHICS = Image.createImage(176, 176).getGraphics();
    }

    @Before
    public void newGame() throws Exception {
        game = new Game();
        // Set after the constructor, which takes the emulated canvas width, so drawing math
        // matches the 176 px GRAPHICS.
        Game.screenWidth = 176;
    }

    void fire() {
        // keyPressed maps the code back with getGameAction, so this reaches its FIRE branch.
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
    }

    void update(EventScript script, int times) {
        for (int index = 0; index < times; index++) {
            script.update(game, GRAPHICS);
        }
    }

    // Drives the script as Game.paint does, pressing FIRE on every message and battle, until it ends
    void runScript(EventScript script) {
        // The do-while updates once before scriptRunning is first checked. The 500-frame cap stops
        // a script that never ends, and such a script then fails the assert.
        int frames = 0;
        do {
            script.update(game, GRAPHICS);
            if (game.messageShowing || game.playState == 3) {
                fire();
            }
        } while (game.scriptRunning && ++frames < 500);
        assertFalse(game.scriptRunning);
    }

    @Test
    public void addMethodsFillTheFirstFreeSlotAndDropThePairWhenNoneIsFree() {
        // Id 0 is ignored, and with two slots the fourth pair is dropped, so the slots hold ids 1
        // and 2.
        EventScript script = Game.newScript(0);
        script.addRequirement(0, 5);
        script.addRequirement(1, 1);
        script.addRequirement(2, 2);
        script.addRequirement(3, 3);
        assertEquals(1, script.requirements[0][0]);
        assertEquals(2, script.requirements[1][0]);
        // Flag 0 is skipped like requirement 0, so flag 4 lands in slot 0. A null message and
        // action 1000 with amount 0 are skipped too, and "c" finds no third slot.
        script.addFlagSet(0, 1);
        script.addFlagSet(4, 1);
        assertEquals(4, script.flagSets[0][0]);
        script.addMessage(null, 0);
        script.addMessage("a", 1);
        script.addMessage("b", -1);
        script.addMessage("c", 2);
        assertEquals("a", script.messages[0]);
        assertEquals("b", script.messages[1]);
        assertEquals(-1, script.messageKinds[1]);
        script.addAction(1000, 0);
        script.addAction(1001, 2);
        assertEquals(1001, script.targets[0]);
        assertEquals(2, script.amounts[0]);
    }

    @Test
    public void requirementsTestFlagsAndItemCounts() {
        EventScript script = Game.newScript(0);
        // A script with no requirements at all counts as met.
        script.requirements = null;
        assertTrue(script.requirementsMet(game));
        script = Game.newScript(0);
        // Flag 5 must equal 1, and 1003 needs at least two of item 3: two items pass only once the
        // flag is set, and one item fails.
        script.addRequirement(5, 1);
        script.addRequirement(1003, 2);
        game.itemCounts[3][0] = 2;
        assertFalse(script.requirementsMet(game));
        game.flags[5] = 1;
        assertTrue(script.requirementsMet(game));
        game.itemCounts[3][0] = 1;
        assertFalse(script.requirementsMet(game));
        script = Game.newScript(0);
        // Ids 3000 and up pass when the count is below the amount: one of item 3 passes 3003 with
        // 2, and two fail.
        script.addRequirement(3003, 2);
        assertTrue(script.requirementsMet(game));
        game.itemCounts[3][0] = 2;
        assertFalse(script.requirementsMet(game));
    }

    @Test
    public void messagesWaitForFireAndTheRewardSummaryShowsOnTheFirstRunOnly() {
        EventScript script = Game.newScript(0);
        script.addMessage("one", 1);
        script.addMessage("two\nlines", -1);
        script.addAction(1002, 4);
        script.addAction(1069, 5);
        script.addAction(1003, 77);
        script.addAction(1004, 78);
        // Four frames lead up to the first message, and each later message or summary shows two
        // frames after the FIRE that closed the one before.
        update(script, 4);
        assertTrue(game.messageShowing);
        assertEquals("one", game.messageLines.elementAt(0));
        assertEquals(1, game.messageKind);
        fire();
        update(script, 2);
        assertEquals(2, game.messageLines.size());
        assertEquals("lines", game.messageLines.elementAt(1));
        fire();
        update(script, 2);
        // The summary names item 2 with count 4 after the given prefix and takes two lines.
        assertEquals("\u5f97\u5230" + game.itemNames[2][0] + "&X4", game.messageLines.elementAt(0));
        assertEquals(2, game.messageLines.size());
        fire();
        // The script then runs again from the start: both messages show, each closed by FIRE, but
        // no summary follows and step is 3.
        runScript(script);
        update(script, 2);
        fire();
        update(script, 2);
        fire();
        update(script, 2);
        assertFalse(game.messageShowing);
        assertEquals(3, script.step);
    }

    @Test
    public void aBattleOfTheIdsOfThreeOrMoreWaitsUntilFireEndsIt() {
        EventScript script = Game.newScript(0);
        // Only 3 and 5 become enemies, and flag 7 is set only after FIRE ends the battle and the
        // script runs on.
        script.setBattleIds(2, 3, 5);
        script.addFlagSet(7, 1);
        update(script, 4);
        assertEquals(3, game.playState);
        assertEquals(2, game.enemyCount);
        assertEquals(3, game.enemies[0]);
        assertEquals(5, game.enemies[1]);
        assertEquals(0, game.flags[7]);
        fire();
        assertEquals(1, game.playState);
        runScript(script);
        assertEquals(1, game.flags[7]);
    }

    @Test
    public void applyingSetsFlagsAndItemCountsAndTradesAllOfOneItemForAnother() {
        EventScript script = Game.newScript(0);
        script.addFlagSet(9, 4);
        // -2 takes two of item 0, so 3 becomes 1. 77 on item 2 takes all six, and 78 on item 3
        // adds them to its one, giving 7.
        script.addAction(1000, -2);
        script.addAction(1001, 5);
        script.addAction(1002, 77);
        script.addAction(1003, 78);
        game.itemCounts[0][0] = 3;
        game.itemCounts[2][0] = 6;
        game.itemCounts[3][0] = 1;
        runScript(script);
        assertEquals(4, game.flags[9]);
        assertEquals(1, game.itemCounts[0][0]);
        assertEquals(5, game.itemCounts[1][0]);
        assertEquals(0, game.itemCounts[2][0]);
        assertEquals(7, game.itemCounts[3][0]);
    }

    @Test
    public void memberOneJoinsLevelledToOneBelowTheLeaderLeavesAndIsRefilled() {
        short[] member = game.partyStats[1];
        assertEquals(10, game.partyStats[0][1]);
        assertEquals(3, member[1]);
        // Level 3 to 9 is six levels, so max HP becomes 40 + 6 x 9 = 94 and speed 14 + 6 x 3 = 32.
        int maxHp = member[4] + 6 * member[10];
        int speed = member[8] + 6 * member[14];
        EventScript script = Game.newScript(0);
        script.addAction(1069, 1);
        runScript(script);
        assertEquals(1, member[0]);
        // Joining sets level 9, one below the leader's 10. It grants the level-5 skill but not the
        // level-14 one, sets nextLevelExp to expTable[9 - 2] = 650 and fills HP and MP.
        assertEquals(9, member[1]);
        assertEquals(maxHp, member[4]);
        assertEquals(speed, member[8]);
        assertEquals(1, member[23]);
        assertEquals(0, member[24]);
        assertEquals(game.expTable[7], game.nextLevelExp[1]);
        assertEquals(member[4], member[2]);
        assertEquals(member[5], member[3]);

        script = Game.newScript(0);
        // Effect 3 takes member 1 out of the party.
        script.addAction(1069, 3);
        runScript(script);
        assertEquals(0, member[0]);

        for (int index = 0; index < 3; index++) {
            game.partyStats[index][2] = 0;
            game.partyStats[index][3] = 0;
        }
        script = Game.newScript(0);
        // Effect 88 refills the HP and MP of all three members to their maxima.
        script.addAction(1069, 88);
        runScript(script);
        for (int index = 0; index < 3; index++) {
            assertEquals(game.partyStats[index][4], game.partyStats[index][2]);
            assertEquals(game.partyStats[index][5], game.partyStats[index][3]);
        }
    }

    @Test
    public void applyingSetsPartySlotsStoryStageTimerAndTiles() {
        EventScript script = Game.newScript(0);
        // 2000 + i sets party slot i, and 2011 stores its amount times ten, so 30 gives 300.
        // addTileEdit takes tile, row, column, terrain and depth.
        script.addAction(2000, 3);
        script.addAction(2002, 1);
        script.addAction(2010, 4);
        script.addAction(2011, 30);
        script.addTileEdit(7, 3, 4, 5, 6);
        runScript(script);
        assertEquals(3, game.partySlots[0]);
        assertEquals(1, game.partySlots[2]);
        assertEquals(4, game.storyStage);
        assertEquals(300, game.eventTimer);
        assertEquals(7, game.tileLayer[3][4]);
        assertEquals(5, game.terrainLayer[3][4]);
        assertEquals(6, game.depthLayer[3][4]);
    }

    @Test
    public void screenEffects() {
        EventScript script = Game.newScript(0);
        script.addAction(1069, 10);
        // Effect 10 holds the script at step 4 for 23 frames.
        update(script, 4);
        int frames = 0;
        while (script.step == 4) {
            script.update(game, GRAPHICS);
            frames++;
        }
        assertEquals(23, frames);

        int viewCol = game.viewCol;
        script = Game.newScript(0);
        // Effect 11 leaves the view column alone and marks terrain at row 11, column 8 as -1.
        script.addAction(1069, 11);
        runScript(script);
        assertEquals(viewCol, game.viewCol);
        assertEquals(-1, game.terrainLayer[11][8]);

        script = Game.newScript(0);
        script.addAction(1069, 12);
        // Effect 12 reloads the map, which brings back the wall 1 at [0][0], and resets play state
        // to 1 and scene step to 0.
        game.tileLayer[0][0] = 9;
        game.playState = 2;
        game.sceneStep = 5;
        runScript(script);
        assertEquals(1, game.tileLayer[0][0]);
        assertEquals(1, game.playState);
        assertEquals(0, game.sceneStep);
    }

    @Test
    public void finishingFiresThePendingEventAndRunsTheChainedScript() {
        EventScript first = Game.newScript(0);
        // Pending kind 99 with 3, 4 fills returnX and returnY; trigger id 7 chains to the script
        // whose owner is 7.
        first.setPending(99, 3, 4);
        first.setTriggerId(7);
        EventScript second = Game.newScript(7);
        second.setPending(2, 5, 6);
        game.scripts = new EventScript[] {first, second};
        game.scriptCount = 2;
        // Once step reaches 6, one more update finishes the first script and starts the second at
        // step 1 as currentScript 1.
        while (first.step != 6) {
            first.update(game, GRAPHICS);
        }
        first.update(game, GRAPHICS);
        assertEquals(3, Game.returnX);
        assertEquals(4, Game.returnY);
        assertEquals(1, game.currentScript);
        assertEquals(1, second.step);
        assertTrue(game.scriptRunning);
        runScript(second);
        // Kind 2 with 5, 6 sets the target instead and leaves returnX at 3; the first script is
        // back at step 0.
        assertEquals(5, game.targetX);
        assertEquals(6, game.targetY);
        assertEquals(3, Game.returnX);
        assertEquals(1, game.currentScript);
        assertEquals(0, first.step);
    }

    @Test
    public void tileEditsApplyOnlyWhenEveryFlagMatches() {
        EventScript script = Game.newScript(0);
        // Both flag sets must match before the tile edit applies, so with only flag 20 matching
        // nothing changes.
        script.addFlagSet(20, 1);
        script.addFlagSet(21, 2);
        script.addTileEdit(3, 2, 2, 0, 0);
        game.flags[20] = 1;
        script.applyTileEdits(game);
        assertEquals(0, game.tileLayer[2][2]);
        game.flags[21] = 2;
        script.applyTileEdits(game);
        assertEquals(3, game.tileLayer[2][2]);

        script = Game.newScript(0);
        // With no flag sets the edit never applies.
        script.flagSets = new short[0][];
        script.addTileEdit(2, 4, 4, 0, 0);
        script.applyTileEdits(game);
        assertEquals(0, game.tileLayer[4][4]);

        // Reloading reapplies the first script of the constructor, whose bridge tile 3 lands on
        // [6][5] once flag 1 is 1.
        game.flags[1] = 1;
        game.loadMap();
        assertEquals(3, game.tileLayer[6][5]);
    }

    @Test
    public void theMidletShowsTheGameAndANumberKeyStartsThatOwnersScript() throws Exception {
        Displayable shown = null;
        // Waits up to 5 s, in 50 tries of 100 ms, for the emulator to show the Game.
        for (int tries = 0; tries < 50 && !(shown instanceof Game); tries++) {
            Thread.sleep(100);
            shown = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        Game started = (Game)shown;
        // Object 3's script needs flag 2 set, which a new game lacks; object 1's script needs flag
        // 1 still 0, so it starts.
        started.keyPressed(Canvas.KEY_NUM3);
        assertFalse(started.scriptRunning);
        started.keyPressed(Canvas.KEY_NUM1);
        assertTrue(started.scriptRunning);
        assertEquals(1, started.scripts[started.currentScript].ownerId);
    }
}
