/*
 * Represents one scripted event: entry conditions, messages, item and party actions, map tile
 * edits, battle enemies, a follow-up event and a chained script. The add and set methods fill the
 * first free slot of each array. requirementsMet and flagsMatch test the Game's flags and item
 * counts. update is a state machine driven by step and called once per frame: it shows messages,
 * shows a reward summary, starts an optional battle, waits, applies all changes, plays a screen
 * effect, then fires the pending event and the chained script. The index and scratch fields are
 * shared loop counters reused by every method.
 */
import javax.microedition.lcdui.Graphics;

public class EventScript {
    /**
     * Loop counter shared by all methods; its value after any call is only what that loop left
     * behind.
     */
    int index;
    /**
     * Reused as the level-up loop counter and as a pixel y coordinate while drawing effect 11.
     */
    int scratch;
    /**
     * Rows of {id, value}; a row whose id is 0 counts as empty and is skipped or reused.
     */
    short[][] requirements;
    /**
     * Rows of {flag index, value}, written into game.flags in step 5; id 0 marks an empty row.
     */
    short[][] flagSets;
    String[] messages;
    /**
     * Parallel to messages and passed to game.showMessage with the text at the same index.
     */
    byte[] messageKinds;
    /**
     * Parallel to amounts; a slot is free while its amount is 0, whatever its target holds.
     */
    short[] targets;
    short[] amounts;
    /**
     * Matched against another script's triggerId in step 6 to pick the chained script.
     */
    public int ownerId = -1;
    public byte state = 0;
    public int elapsed = 0;
    public int mode = 0;
    /**
     * Number of levels given to a member who joins, computed in step 5.
     */
    int levelUps;
    int slot;
    /**
     * -1 means no follow-up event; only values above 0 fire in step 6.
     */
    byte pendingKind = -1;
    byte pendingX;
    byte pendingY;
    /**
     * Each row holds tile, row, col, terrain and depth in that order; tileEditCount is the next
     * free row.
     */
    byte[][] tileEdits;
    byte tileEditCount = 0;
    int triggerId = -1;
    byte[] battleIds = new byte[3];
    /**
     * Set to 10, 11 or 12 by an action in step 5 and read in step 4; frame counts the effect's
     * frames.
     */
    byte subMode = 0;
    byte frame = 0;
    byte spare1;
    byte spare2;
    byte spare3;
    /**
     * Index of the next message to check, reset to 0 each time the script starts.
     */
    byte messageIndex = 0;
    /**
     * Order of states: 0 start, 1 messages, 2 wait for the message to close, 3 wait on play state,
     * 5 apply, 4 effect, 6 finish. Step 4 comes after 5.
     */
    byte step = 0;
    /**
     * Set to 1 once the summary is shown and never cleared here, so the summary appears at most
     * once per object.
     */
    byte rewardShown = 0;
    /**
     * Count taken from an item by amount 77 and given back by a later amount 78 action.
     */
    int savedAmount;

    public EventScript() {
        // A value of -1 in all three slots means no battle.
        battleIds[0] = -1;
        battleIds[1] = -1;
        battleIds[2] = -1;
    }

    /**
     * Writes into the first row with id 0; if every row is used, the pair is dropped. An id of 0
     * leaves the row still looking empty.
     */
    public void addRequirement(int id, int val) {
        index = 0;
        while (index < requirements.length) {
            if (requirements[index][0] == 0) {
                requirements[index][0] = (short)id;
                requirements[index][1] = (short)val;
                break;
            } else {
                index++;
            }
        }
    }

    /**
     * Same first-empty-row rule as addRequirement; when all rows are full the pair is lost.
     */
    public void addFlagSet(int id, int val) {
        index = 0;
        while (index < flagSets.length) {
            if (flagSets[index][0] == 0) {
                flagSets[index][0] = (short)id;
                flagSets[index][1] = (short)val;
                break;
            } else {
                index++;
            }
        }
    }

    /**
     * Returns false when there are no flag sets, unlike requirementsMet, which passes on null.
     * Rows with id 0 are skipped, so an array made only of empty rows returns true.
     */
    public boolean flagsMatch(Game game) {
        if (flagSets == null || flagSets.length == 0) {
            return false;
        }
        index = 0;
        while (index < flagSets.length) {
            if (flagSets[index][0] != 0 && game.flags[flagSets[index][0]] != flagSets[index][1]) {
                return false;
            }
            index++;
        }
        return true;
    }

    /**
     * Takes the first null slot; the kind is cut to a byte.
     */
    public void addMessage(String text, int kind) {
        index = 0;
        while (index < messages.length) {
            if (messages[index] == null) {
                messages[index] = text;
                messageKinds[index] = (byte)kind;
                break;
            } else {
                index++;
            }
        }
    }

    // Stores a target/amount pair in the first slot whose amount is still 0
    public void addAction(int target, int amount) {
        // Because amount 0 marks a free slot, calling this with amount 0 reserves nothing, and the
        // next call overwrites that slot.
        index = 0;
        while (index < targets.length) {
            if (amounts[index] == 0) {
                targets[index] = (short)target;
                amounts[index] = (short)amount;
                break;
            } else {
                index++;
            }
        }
    }

    // Kind and position of the event fired when the script finishes
    public void setPending(int kind, int x, int y) {
        // Kind 99 makes step 6 write Game.returnX/returnY instead of targetX/targetY. The
        // coordinates are stored as bytes, so they range from -128 to 127.
        pendingKind = (byte)kind;
        pendingX = (byte)x;
        pendingY = (byte)y;
    }

    // Tile edit: tile, row, col, terrain and depth values
    public void addTileEdit(int tile, int row, int col, int terrain, int depth) {
        // There is no bounds check: an edit beyond the rows of tileEdits throws
        // ArrayIndexOutOfBoundsException.
        tileEdits[tileEditCount][0] = (byte)tile;
        tileEdits[tileEditCount][1] = (byte)row;
        tileEdits[tileEditCount][2] = (byte)col;
        tileEdits[tileEditCount][3] = (byte)terrain;
        tileEdits[tileEditCount][4] = (byte)depth;
        tileEditCount++;
    }

    // Owner id of the script run after this one finishes
    public void setTriggerId(int triggerId) {
        // The default of -1 means no chained script.
        this.triggerId = triggerId;
    }

    // Values of 3 or more are added as enemies of a battle
    public void setBattleIds(int first, int second, int third) {
        // Stored as bytes; values below 3 are skipped in step 1.
        battleIds[0] = (byte)first;
        battleIds[1] = (byte)second;
        battleIds[2] = (byte)third;
    }

    // Ids below 1000 test flags, 1xxx need at least the amount of an item, 3xxx need less than it
    public boolean requirementsMet(Game game) {
        // A null array means there are no conditions, so the script may run.
        if (requirements == null) {
            return true;
        }
        index = 0;
        while (index < requirements.length) {
            if (requirements[index][0] != 0) {
                // id / 1000 picks the test. For example, {1012, 3} needs itemCounts[12][0] >= 3,
                // while {3012, 3} fails once that count reaches 3. Ids 2000–2999 and 4000 and
                // above match no case and pass.
                switch (requirements[index][0] / 1000) {
                    case 0:
                        if (game.flags[requirements[index][0]] != requirements[index][1]) {
                            return false;
                        }
                        break;
                    case 1:
                        if (game.itemCounts[requirements[index][0] - 1000][0] < requirements[index][1]) {
                            return false;
                        }
                        break;
                    case 3:
                        if (game.itemCounts[requirements[index][0] - 3000][0] >= requirements[index][1]) {
                            return false;
                        }
                        break;
                }
            }
            index++;
        }
        return true;
    }

    // Runs one step of the script: messages, reward summary, battle, flag/action/tile
    // changes, screen effects and finally the pending event and chained script.
    public void update(Game game, Graphics g) {
        switch (step) {
            case 0: // start
                // Step 0 only marks the script as running and moves on; messages start in the next
                // call.
                game.scriptRunning = true;
                messageIndex = 0;
                step = 1;
                game.eventCode = 8888;
                break;
            case 1: // next message, reward summary, battle
                // Null slots are skipped. step is set to 2 before returning, so the following
                // calls wait for the message to close and then come back here for the next one.
                while (messageIndex < messages.length) {
                    step = 2;
                    if (messages[messageIndex] != null) {
                        game.showMessage(messages[messageIndex], messageKinds[messageIndex]);
                        messageIndex++;
                        return;
                    }
                    messageIndex++;
                }
                if (rewardShown == 0) {
                    // Starts with a two-character text. Each action on items 1000–1044 with a
                    // positive amount appends "name&X amount" and a newline; amounts 77 and 78 are
                    // left out because they move counts instead of adding them.
                    String summary = "\u5f97\u5230";
                    index = 0;
                    while (index < amounts.length) {
                        if (amounts[index] > 0 && targets[index] - 1000 >= 0 && targets[index] - 1000 < 45
                                && amounts[index] != 78 && amounts[index] != 77) {
                            summary += game.itemNames[targets[index] - 1000][0]
                                    + "&X" + amounts[index] + '\n';
                        }
                        index++;
                    }
                    // A length above the two-character start means at least one item line was
                    // added.
                    if (summary.length() > 2) {
                        step = 2;
                        game.showMessage(summary, -1);
                        rewardShown = 1;
                        return;
                    }
                }
                // battleIds starts at -1, so no battle starts unless setBattleIds gave a value
                // of 3 or more.
                if (battleIds[0] >= 3 || battleIds[1] >= 3 || battleIds[2] >= 3) {
                    game.clearEnemies();
                    index = 0;
                    while (index < 3) {
                        if (battleIds[index] >= 3) {
                            game.addEnemy(battleIds[index]);
                        }
                        index++;
                    }
                    // After the battle starts, step 3 below waits until the play state is no
                    // longer 3.
                    game.gameState = 10;
                    game.startBattle();
                }
                step = 3;
                break;
            case 2: // wait until the message is closed
                // step 2 only polls; game.messageShowing must be cleared elsewhere before the
                // script moves on.
                if (!game.messageShowing) {
                    step = 1;
                }
                break;
            case 3: // wait while the play state is 3
                // Any play state other than 3 moves on to applying the changes in step 5.
                if (game.playState == 3) {
                    break;
                }
                step = 5;
                break;
            case 5: // apply
                index = 0;
                // Every non-empty flag row is written as a byte into game.flags; the rows are not
                // checked again here.
                while (index < flagSets.length) {
                    if (flagSets[index][0] != 0) {
                        game.flags[flagSets[index][0]] = (byte)flagSets[index][1];
                    }
                    index++;
                }
                index = 0;
                while (index < targets.length) {
                    if (amounts[index] != 0) {
                        // Targets 1xxx act on items or the party and 2xxx on game fields; other
                        // thousands are ignored.
                        switch (targets[index] / 1000) {
                            case 1:
                                // Target 1069 is a party command chosen by its amount: 3, 1 or 2,
                                // 88, or 10–12. The break after this switch skips the item-count
                                // updates below.
                                if (targets[index] - 1000 == 69) {
                                    switch (amounts[index]) {
                                        case 3:
                                            game.partyStats[1][0] = 0;
                                            break;
                                        case 1:
                                        case 2:
                                            game.partyStats[amounts[index]][0] = 1;
                                            game.statusText = "";
                                            game.showMessage(game.memberNames[amounts[index]] + "\u52a0\u5165\u961f\u4f0d", -1);
                                            // The member is raised to one level below the leader.
                                            // Example: leader level 10, member level 4 gives 10 -
                                            // 4 - 1 = 5 loops, ending at level 9; a zero or
                                            // negative result skips the loop.
                                            levelUps = game.partyStats[0][1] - game.partyStats[amounts[index]][1] - 1;
                                            scratch = 0;
                                            while (scratch < levelUps) {
                                                game.partyStats[amounts[index]][1]++;
                                                slot = 4;
                                                // Each level adds slots 10–15 to slots 4–9
                                                // respectively.
                                                while (slot < 10) {
                                                    game.partyStats[amounts[index]][slot] += game.partyStats[amounts[index]][slot + 6];
                                                    slot++;
                                                }
                                                // At levels 5, 14 and 23, level % 9 == 5 and level
                                                // <= 24, which sets slot 23 + level / 9, so slots
                                                // 23, 24 and 25.
                                                if (game.partyStats[amounts[index]][1] % 9 == 5 && game.partyStats[amounts[index]][1] <= 24) {
                                                    game.partyStats[amounts[index]][23 + game.partyStats[amounts[index]][1] / 9] = 1;
                                                }
                                                scratch++;
                                            }
                                            // Skipped when the level is below 2, since
                                            // expTable[level - 2] would have a negative index.
                                            if (game.partyStats[amounts[index]][1] - 2 >= 0) {
                                                game.nextLevelExp[amounts[index]] = game.expTable[game.partyStats[amounts[index]][1] - 2];
                                            }
                                            // Copies slot 4 into slot 2 and slot 5 into slot 3,
                                            // the same copy that case 88 makes for members 0–2.
                                            game.partyStats[amounts[index]][2] = game.partyStats[amounts[index]][4];
                                            game.partyStats[amounts[index]][3] = game.partyStats[amounts[index]][5];
                                            break;
                                        case 88:
                                            scratch = 0;
                                            while (scratch < 3) {
                                                game.partyStats[scratch][2] = game.partyStats[scratch][4];
                                                game.partyStats[scratch][3] = game.partyStats[scratch][5];
                                                scratch++;
                                            }
                                            break;
                                        case 10:
                                        case 11:
                                        case 12:
                                            // Screen effect played in step 4
                                            subMode = (byte)amounts[index];
                                            frame = 0;
                                            break;
                                    }
                                    break;
                                } else if (amounts[index] == 77) {
                                    savedAmount = game.itemCounts[targets[index] - 1000][0];
                                    game.itemCounts[targets[index] - 1000][0] = 0;
                                }
                                if (amounts[index] == 78) {
                                    game.itemCounts[targets[index] - 1000][0] += savedAmount;
                                    game.showMessage("\u5f97\u5230" + game.itemNames[targets[index] - 1000][0]
                                            + "X" + savedAmount, -1);
                                }
                                // Other amounts are added directly, so a negative amount lowers
                                // the count.
                                if (amounts[index] != 77 && amounts[index] != 78) {
                                    game.itemCounts[targets[index] - 1000][0] += amounts[index];
                                }
                                break;
                            case 2:
                                // 2000–2002 set party slots, 2010 sets storyStage, and 2011 sets
                                // eventTimer to amount × 10, so an amount of 6 gives 60.
                                switch (targets[index] - 2000) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        game.partySlots[targets[index] - 2000] = (byte)amounts[index];
                                        break;
                                    case 10:
                                        game.storyStage = (byte)amounts[index];
                                        break;
                                    case 11:
                                        game.eventTimer = (short)(amounts[index] * 10);
                                        break;
                                }
                                break;
                        }
                    }
                    index++;
                }
                index = 0;
                // Applies the same edits as applyTileEdits but without checking flags.
                while (index < tileEditCount) {
                    game.tileLayer[tileEdits[index][1]][tileEdits[index][2]] = tileEdits[index][0];
                    game.terrainLayer[tileEdits[index][1]][tileEdits[index][2]] = tileEdits[index][3];
                    game.depthLayer[tileEdits[index][1]][tileEdits[index][2]] = tileEdits[index][4];
                    index++;
                }
                step = 4;
                break;
            case 4: // screen effects
                // The clip is reset first because effect 11 leaves small clip rectangles from its
                // drawing.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                switch (subMode) {
                    case 10: {
                        g.setColor(0x000000);
                        // Effect 10 grows a black bar 16 px per frame, then shrinks it. With width
                        // 176: frames 0–10 fill 0–160 px, frames 11–22 fill (22 - frame) × 16 px,
                        // from 176 down to 0. Frame 23 is past 22, so step 6 follows.
                        if (frame < Game.screenWidth>>4) {
                            g.fillRect(0, 0, frame << 4, Game.screenHeight);
                        }
                        if (frame >= Game.screenWidth>>4 && frame <= Game.screenWidth>>3) {
                            g.fillRect(0, 0, (Game.screenWidth>>3) - frame << 4, Game.screenHeight);
                        }
                        frame++;
                        if (frame > Game.screenWidth>>3) {
                            step = 6;
                        }
                        break;
                    }
                    case 11:
                        // Effect 11 draws through frame 14. At frame 15 it adds back the 2 columns
                        // removed at frame 1 and finishes.
                        frame++;
                        if (frame >= 15) {
                            game.viewCol += 2;
                            step = 6;
                            break;
                        }
                        switch (frame) {
                            default:
                                break;
                            case 1:
                                game.viewCol -= 2;
                                break;
                            case 4:
                                // Frame 4 sets these three fixed terrain cells to -1.
                                game.terrainLayer[11][7] = -1;
                                game.terrainLayer[11][8] = -1;
                                game.terrainLayer[8][10] = -1;
                                break;
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                // (10 - viewRow) << 4 converts map row 10 to screen pixels. The
                                // cell then moves left 8 px per frame from frame 9 to 12 and holds
                                // at -32 px for frames 13–14.
                                scratch = 10 - game.viewRow << 4;
                                int x = 11 - game.viewCol - 1 << 4;
                                scratch -= 16;
                                x -= 8 * ((frame > 12 ? 12 : frame) - 8);
                                g.setClip(x, scratch, 16, 16);
                                // With the clip at (x, y), drawing at x-48, y-48 shows the
                                // 16x16 cell at (48, 48) of the sprite sheet.
                                g.drawImage(game.spriteImage, x - 48, scratch - 48, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                // For frames 5–8, y = (8 - viewRow) × 16 + 8 × (frame - 3) - 32,
                                // so the offset goes from -16 at frame 5 to +8 at frame 8. A 16x32
                                // clip shows the sheet's top-left 16x32 area.
                                scratch = 8 - game.viewRow << 4;
                                int x2 = 11 - game.viewCol - 1 << 4;
                                scratch += 8 * (frame - 3);
                                scratch -= 32;
                                g.setClip(x2, scratch, 16, 32);
                                g.drawImage(game.spriteImage, x2, scratch, Graphics.TOP | Graphics.LEFT);
                                break;
                        }
                        // From frame 2 on, draws the sheet cell at (48, 16) at map column 7, row
                        // 10; it is raised 2 px on odd frames, which makes it bob.
                        if (frame > 1) {
                            scratch = 10 - game.viewRow << 4;
                            int x = 8 - game.viewCol - 1 << 4;
                            scratch -= frame % 2 * 2;
                            scratch -= 16;
                            g.setClip(x, scratch, 16, 16);
                            g.drawImage(game.spriteImage, x - 48, scratch - 16, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 12:
                        step = 6;
                        frame = 65; // ends the scene in step 6
                        break;
                    default:
                        step = 6;
                        break;
                }
                break;
            case 6: // finish: pending event, then the chained script
                // Kind 99 writes static return coordinates; any other positive kind writes the
                // game's target coordinates before triggerEvent.
                if (pendingKind > 0) {
                    if (pendingKind == 99) {
                        Game.returnX = pendingX;
                        Game.returnY = pendingY;
                    } else {
                        game.targetX = pendingX;
                        game.targetY = pendingY;
                    }
                    game.triggerEvent(pendingKind);
                }
                // The state is reset before chaining so this object can start again. The chained
                // script's update runs immediately with the same Graphics, and its step 0 sets
                // scriptRunning back to true.
                step = 0;
                game.scriptRunning = false;
                // run the script whose owner id matches the trigger id
                if (triggerId >= 0) {
                    index = 0;
                    // Only the first script whose ownerId matches runs; currentScript records its
                    // index.
                    while (index < game.scriptCount) {
                        if (game.scripts[index].ownerId == triggerId) {
                            game.currentScript = (byte)index;
                            game.scripts[index].update(game, g);
                            break;
                        }
                        index++;
                    }
                }
                // a frame above 64 is only left by effect 12
                if (frame > 64) {
                    game.finishScene();
                    game.playState = 1;
                    game.sceneStep = 0;
                }
                break;
        }
    }

    // Applies the tile edits when all flags match
    public void applyTileEdits(Game game) {
        // Nothing is applied when there are no flag sets, because flagsMatch returns false for
        // them.
        if (flagsMatch(game)) {
            index = 0;
            while (index < tileEditCount) {
                game.tileLayer[tileEdits[index][1]][tileEdits[index][2]] = tileEdits[index][0];
                game.terrainLayer[tileEdits[index][1]][tileEdits[index][2]] = tileEdits[index][3];
                game.depthLayer[tileEdits[index][1]][tileEdits[index][2]] = tileEdits[index][4];
                index++;
            }
        }
    }
}
