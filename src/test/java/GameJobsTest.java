/*
 * Each job in the game's list is checked on the one MIDlet that Phone launches for the whole JVM,
 * driven through key presses and checked through the game's static fields and the saved record.
 * JUnit runs the methods in name order. job01 must come first, because only the first launch waits
 * for the sound question, and job02 then answers it. Later tests reach a known place with
 * Phone.title or Phone.newGame, which work from whatever screen the previous test left. Tests that
 * change shared statics such as levelUnlocked, difficulty, slot or soundOn set them back, some in
 * a finally block, so later tests start from the defaults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One short test for each job in the game's list, on the real MIDlet in MicroEmulator, in the
 * list's order: the start and the sound question come once in a launch.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest
{
   @Test
   public void job01StartShowsTheSoundQuestion()
   {
      GameScreen game = Phone.launch();
      assertNotNull("the logo decoded and the splash ran through", MainMIDlet.instance);
      assertTrue(GameScreen.menuMode);
      assertTrue(MenuScreen.dialogOpen);
      assertEquals("YES", GameScreen.texts[1][3]);
      assertEquals("NO", GameScreen.texts[1][4]);
      // the left soft label's first glyph is drawn from the font sheet
      int[] pixel = new int[1];
      // The screen is polled rather than read once because drawing runs on the menu's own loop;
      // masking with 0xFFFFFF drops the alpha, so only a white pixel two pixels in and ten up from
      // the bottom passes.
      Phone.until("the YES label on screen", () -> {
         game.menu.bufferImage.getRGB(pixel, 0, 1, 2, MenuScreen.screenHeight - 10, 1, 1);
         return (pixel[0] & 0xFFFFFF) == 0xFFFFFF;
      });
   }

   @Test
   public void job02SoundQuestionNoTurnsMusicOffAndSavesIt()
   {
      GameScreen game = Phone.launch();
      // Pressing 6 answers NO, so byte 1 of the saved record, which holds the music setting, must
      // be 0 and the title opens at state 0 on item 0.
      Phone.press('6');
      assertFalse(MenuScreen.dialogOpen);
      assertFalse(DataStore.musicOn);
      assertEquals(0, Phone.record()[1]);
      assertEquals(0, game.menu.menuState);
      assertEquals(0, game.menu.selectedIndex);
   }

   @Test
   public void job03TitleMenuCyclesAndBacksOut()
   {
      MenuScreen menu = Phone.title();
      // Five presses of 6 from item 0 record each landing: 2, 3, 4, 5, then 0, so the choice wraps
      // after the last item.
      int[] next = new int[5];
      for (int i = 0; i < 5; i++)
      {
         Phone.press('6');
         next[i] = menu.selectedIndex;
      }
      // CONTINUE is skipped while nothing is saved
      assertEquals("[2, 3, 4, 5, 0]", java.util.Arrays.toString(next));
      // Pressing 4 from item 0 wraps backwards to the last item, EXIT.
      Phone.press('4');
      assertEquals("EXIT", GameScreen.texts[0][menu.selectedIndex]);
      Phone.titleItem(2);
      Phone.press('5');
      assertEquals(2, menu.menuState);
      Phone.press(Phone.HASH);
      // Pressing # leaves options (state 2) for the title (state 0) but keeps OPTIONS, item 2,
      // chosen.
      assertEquals(0, menu.menuState);
      assertEquals(2, menu.selectedIndex);
   }

   @Test
   public void job04NewGameResetsProgressAndPlaysLevelOne()
   {
      Phone.title();
      // Slot is set to 3 first, so the later slot of 1 can only come from NEW GAME resetting it.
      DataStore.slot = 3;
      Phone.titleItem(0);
      Phone.press('5');
      // The first 5 opens the level choice (state 1), and the second starts the level.
      assertEquals(1, Phone.game.menu.menuState);
      Phone.press('5');
      GameScreen game = Phone.play();
      assertEquals(1, DataStore.slot);
      assertEquals(1, Phone.record()[4]);
      assertEquals(1, game.entities[0][0]);
      // topRed 90 is the value this suite expects for level one; job13 expects 40 after the move
      // to level two.
      assertEquals(90, game.topRed);
   }

   @Test
   public void job05LevelChoicePlaysTheChosenLevel()
   {
      MenuScreen.levelUnlocked = true;
      try
      {
         Phone.title();
         // Difficulty 3 is the furthest level that may be chosen: the three presses of 6 leave
         // slot at 1, and one 4 then lands on 3.
         DataStore.difficulty = 3;
         Phone.press('5');
         // # backs out of the level choice to the title, as it does without the codes
         Phone.press(Phone.HASH);
         assertTrue("still in the menu", GameScreen.menuMode && Phone.game.menu != null);
         assertEquals(0, Phone.game.menu.menuState);
         Phone.press('5');
         Phone.press('6');
         Phone.press('6');
         Phone.press('6');
         assertEquals(1, DataStore.slot);
         Phone.press('4');
         assertEquals(3, DataStore.slot);
         Phone.press('5');
         GameScreen game = Phone.play();
         assertEquals(3, DataStore.slot);
         assertEquals(120, game.topGreen);
      } finally
      {
         Phone.lockLevels();
      }
   }

   @Test
   public void job06ContinueResumesTheSavedGame()
   {
      GameScreen game = Phone.newGame();
      // Holding 6 walks the player right, so x moves off its start of 32.
      Phone.hold('6', 600);
      int x = game.entities[1][0];
      assertNotEquals(32, x);
      // These are set before returning to the title so that leaving the level stores them, and
      // they are overwritten again before CONTINUE is pressed. The asserts can then pass only if
      // CONTINUE loads them back.
      game.weapon = 1;
      game.ammo[1] = 5;
      MenuScreen menu = Phone.title();
      // With a save present, one 6 from NEW GAME now stops on CONTINUE rather than skipping it as
      // in job03.
      Phone.press('6');
      assertEquals("CONTINUE", GameScreen.texts[0][menu.selectedIndex]);
      game.weapon = 0;
      game.entities[1][0] = 0;
      Phone.press('5');
      Phone.play();
      assertEquals(1, DataStore.slot);
      assertEquals(x, game.entities[1][0]);
      assertEquals(1, game.weapon);
      assertEquals(5, game.ammo[1]);
   }

   @Test
   public void job07OptionsToggleAndSave()
   {
      MenuScreen menu = Phone.title();
      Phone.titleItem(2);
      Phone.press('5');
      assertEquals(2, menu.menuState);
      // Music may be on or off here, depending on earlier tests, so the expected record byte is
      // worked out from its current value: on before the toggle gives 0.
      boolean music = DataStore.musicOn;
      Phone.press('5');
      assertEquals(!music, DataStore.musicOn);
      assertEquals(music ? 0 : 1, Phone.record()[1]);
      // Music is made sure to be on, so that the wait for the track and the next toggle, which
      // must stop the player, both mean something.
      if (!DataStore.musicOn)
         Phone.press('5');
      Phone.until("the menu track", () -> GameScreen.player != null);
      Phone.press('5');
      assertNull(GameScreen.player);
      boolean vibration = DataStore.vibrateOn;
      // Pressing 6 moves to the vibration item, whose setting is kept in record byte 2.
      Phone.press('6');
      Phone.press('5');
      assertEquals(!vibration, DataStore.vibrateOn);
      assertEquals(vibration ? 0 : 1, Phone.record()[2]);
      // Pressing 5 toggles vibration back, 6 moves to item 3, and 5 on item 3 closes options to
      // state 0.
      Phone.press('5');
      Phone.press('6');
      assertEquals(3, menu.selectedIndex);
      Phone.press('5');
      assertEquals(0, menu.menuState);
   }

   @Test
   public void job08HelpScrollsAndCloses()
   {
      MenuScreen menu = Phone.title();
      Phone.titleItem(3);
      Phone.press('5');
      Phone.until("the help panel", () -> menu.drawingOverlay);
      assertTrue(new String(menu.textChars).startsWith("HELP{"));
      assertEquals(1, menu.topLine);
      Phone.press('8');
      Phone.press('8');
      assertEquals(3, menu.topLine);
      Phone.press('2');
      assertEquals(2, menu.topLine);
      Phone.press('5');
      Phone.until("the title", () -> !menu.drawingOverlay);
   }

   @Test
   public void job09CreditsCodesUnlockTheLevels()
   {
      try
      {
         MenuScreen menu = Phone.title();
         // Difficulty starts at 1, so the later rise to levelCount can only come from the second
         // code.
         DataStore.difficulty = 1;
         Phone.titleItem(4);
         Phone.press('5');
         Phone.until("the credits panel", () -> menu.drawingOverlay);
         assertTrue(new String(menu.textChars).startsWith("CREDITS{"));
         // The first 2 only unlocks the levels; after # a second 2 sets difficulty to levelCount.
         Phone.press('2');
         assertTrue(MenuScreen.levelUnlocked);
         assertEquals(1, DataStore.difficulty);
         Phone.press(Phone.HASH);
         Phone.press('2');
         assertEquals(GameScreen.levelCount, DataStore.difficulty);
         Phone.press('5');
         Phone.until("the title", () -> !menu.drawingOverlay);
         Phone.titleItem(0);
         Phone.press('5');
         // In the level choice, 4 from slot 1 lands on the furthest level, which is now the last
         // one.
         Phone.press('4');
         assertEquals(GameScreen.levelCount, DataStore.slot);
      } finally
      {
         Phone.lockLevels();
         DataStore.slot = 1;
      }
   }

   @Test
   public void job11PlayWalksJumpsDucksAndAttacks()
   {
      GameScreen game = Phone.newGame();
      int x = game.entities[1][0];
      int camera = game.cameraX;
      int enemy = game.entities[1][1];
      // The key is pressed directly, not through Phone.press, so it stays held while the camera
      // and the player move.
      game.keyPressed('6');
      Phone.pause(800);
      Phone.until("the camera follows", () -> game.cameraX > camera);
      game.keyReleased('6');
      assertTrue(game.entities[1][0] > x);
      // entities[1][1] is the first enemy's x; a change in it shows the enemy walking.
      Phone.until("an enemy in range to walk", () -> game.entities[1][1] != enemy);
      game.keyPressed('8');
      Phone.until("a duck", () -> game.entities[5][0] == 4);
      game.keyReleased('8');
      int y = game.entities[2][0];
      game.keyPressed('2');
      // A smaller entities[2][0] means the player is higher, so the jump has begun; landing brings
      // it back to y.
      Phone.until("a jump", () -> game.entities[2][0] < y);
      game.keyReleased('2');
      Phone.until("the landing", () -> game.entities[2][0] == y);
      // Weapon 0 is forced because its shot is sprite 96, which is the one the wait looks for.
      game.weapon = 0;
      Phone.press('5');
      Phone.until("the player's shot", () -> Phone.shot(96));
   }

   @Test
   public void job12ShotBreaksTheBlockAhead()
   {
      GameScreen game = Phone.newGame();
      // Tile 98 sits in the start's line of fire. Breaking it leaves 0 there and 43, the dripping
      // ground, at [5][13].
      assertEquals(98, game.tiles[5][12]);
      Phone.press('5');
      GameScreen g = game;
      Phone.until("the block to break", () -> g.tiles[5][12] == 0);
      assertEquals("the ground below drips", 43, game.tiles[5][13]);
   }

   @Test
   public void job13WinningMovesToTheNextLevel()
   {
      GameScreen game = Phone.newGame();
      // Clearing kind 0 of every entity but the player, index 0, removes all enemies, which wins
      // the level.
      for (int i = 1; i < game.entityCount; i++)
         game.entities[0][i] = 0;
      Phone.until("the level's end", () -> game.showArrow);
      assertTrue(game.won);
      assertEquals("LEVEL COMPLETE", GameScreen.texts[3][1]);
      // The record moves on: byte 4, the slot to play, and byte 0, the furthest level reached,
      // both become 2.
      assertEquals(2, Phone.record()[4]);
      assertEquals(2, Phone.record()[0]);
      Phone.press('5');
      Phone.play();
      assertEquals(2, DataStore.slot);
      assertEquals(40, game.topRed);
   }

   @Test
   public void job14GameMenuItems()
   {
      GameScreen game = Phone.newGame();
      // Pressing # opens the game menu. The items used are 0 to close it, 1 to toggle sound, which
      // a further 5 toggles back, 2 to save, 3 to reload the save, and 4 to start the level
      // afresh.
      Phone.press(Phone.HASH);
      assertTrue(game.menuOpen);
      Phone.gameMenu(0);
      assertFalse(game.menuOpen);
      Phone.gameMenu(1);
      assertFalse(DataStore.soundOn);
      Phone.press('5');
      assertTrue(DataStore.soundOn);
      Phone.gameMenu(2);
      assertFalse(game.menuOpen);
      // Record byte 8 becomes 1 once the game menu has saved.
      assertEquals(1, Phone.record()[8]);
      int saved = game.entities[1][0];
      Phone.hold('6', 500);
      assertNotEquals(saved, game.entities[1][0]);
      Phone.gameMenu(3);
      assertEquals("RESTART loads the save", saved, game.entities[1][0]);
      Phone.hold('6', 500);
      Phone.gameMenu(4);
      assertEquals("NEW GAME starts the level afresh", 32, game.entities[1][0]);
      assertEquals(0, DataStore.score);
   }

   @Test
   public void job15FreeCameraMovesTheViewOnly()
   {
      GameScreen game = Phone.newGame();
      // Pressing * enters free camera, which stops play; 6 then shifts the view by half a tile and
      // leaves the player where it was.
      Phone.press(Phone.STAR);
      assertTrue(game.freeCamera);
      Phone.until("play to pause", () -> !game.playing);
      int x = game.entities[1][0];
      int camera = game.cameraX;
      Phone.press('6');
      assertEquals(camera + game.halfTileWidth, game.cameraX);
      assertEquals(x, game.entities[1][0]);
      Phone.press(Phone.HASH);
      assertFalse(game.freeCamera);
      assertFalse(game.menuOpen);
   }

   @Test
   public void job16SoundEventsPlayUnlessSoundIsOff()
   {
      GameScreen game = Phone.newGame();
      // The music is stopped first so that a non-null player can only come from the shot's sound,
      // with soundEvent back at -1 once the event is taken.
      GameScreen.stopMusic();
      Phone.press('5');
      Phone.until("the shot's sound", () -> GameScreen.player != null && GameScreen.soundEvent == -1);
      Phone.gameMenu(1);
      assertFalse(DataStore.soundOn);
      assertNull(GameScreen.player);
      Phone.gameMenu(0);
      Phone.press('5');
      Phone.until("the event taken", () -> GameScreen.soundEvent == -1);
      // The pause gives a sound time to start, so that a null player shows that none was played.
      Phone.pause(300);
      assertNull(GameScreen.player);
      // Sound is turned back on for the tests after this one.
      DataStore.soundOn = true;
   }

   @Test
   public void job17DeathVibrates() throws Exception
   {
      GameScreen game = Phone.newGame();
      DataStore.vibrateOn = true;
      // The counter replaces the emulator's device until remove() in the finally block, so later
      // tests get the original device back.
      VibrationCounter counter = VibrationCounter.install();
      try
      {
         // Placing the player at column 42 drops it off the map, which ends the level as a loss.
         game.entities[1][0] = 42 * game.tileWidth;
         Phone.until("the fall", () -> game.levelOver);
         assertFalse("falling off the map kills", game.won);
         assertTrue(counter.asked > 0);
      } finally
      {
         counter.remove();
      }
   }

   @Test
   public void job18SavedStateComesBackOnStart()
   {
      GameScreen game = Phone.newGame();
      // Vibration off is what gets saved; the fields are then changed to other values, so each
      // assert after load() can pass only from what was read back.
      DataStore.vibrateOn = false;
      Phone.gameMenu(2);
      // a new start: the defaults, then what MenuScreen loads from the record store
      DataStore.vibrateOn = true;
      DataStore.slot = 5;
      DataStore.score = 0;
      DataStore.saveBuffer = new byte[DataStore.recordSize];
      DataStore.load();
      assertFalse(DataStore.vibrateOn);
      assertEquals(1, DataStore.slot);
      assertEquals(1, DataStore.score);
      assertEquals(1, DataStore.saveBuffer[9]);
      // Record bytes 12 and 13, joined by toShort, hold the player's x.
      assertEquals(game.entities[1][0], GameScreen.toShort(DataStore.saveBuffer[12], DataStore.saveBuffer[13]));
   }
}
