import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet once for this JVM on MicroEmulator's own device, without a
 * window, and works it as a user does, through the phone's keys.
 */
final class Phone
{
   /**
    * The MIDP key codes of * and #; digits are sent as their characters.
    */
   static final int STAR = 42, HASH = 35;
   /**
    * The one game of this JVM's launch, kept across tests.
    */
   static GameScreen game;

   private Phone()
   {
   }

   /** Launches the MIDlet, if this JVM has not yet, and waits for its sound question. */
   static GameScreen launch()
   {
      if (game == null)
      {
         // The system class loader makes the MIDlet's classes the same ones the tests use, so the
         // tests can read and set their statics directly.
         Headless.main(new String[] {"--appclassloader", "system", "MainMIDlet"});
         until("the sound question", () -> MainMIDlet.game != null && MainMIDlet.game.menu != null
               && !MenuScreen.showingSplash && MenuScreen.dialogOpen && MainMIDlet.game.menu.running);
         game = MainMIDlet.game;
      }
      return game;
   }

   /** Brings the game to its title menu, with NEW GAME chosen, from wherever it stands. */
   static MenuScreen title()
   {
      launch();
      // 5 answers YES to the sound question.
      if (MenuScreen.dialogOpen)
         press('5');
      if (!GameScreen.menuMode)
      {
         until("a level", () -> game.levelData != null);
         // A finished level waits for its banner, and 5 then leaves it. After a loss the level
         // plays again, so the game menu's item 5 leads to the title.
         if (game.levelOver)
         {
            until("the level's end", () -> game.showArrow);
            press('5');
         }
         if (!GameScreen.menuMode)
         {
            play();
            gameMenu(5);
         }
         until("the title menu", () -> GameScreen.menuMode && game.menu != null && game.menu.running);
      }
      // A panel is closed only once it is drawn; a 5 sent earlier could arrive before the panel
      // takes keys.
      if (game.menu.panelPending || game.menu.drawingOverlay)
      {
         until("the panel", () -> game.menu.drawingOverlay);
         press('5');
         until("the panel to close", () -> !game.menu.drawingOverlay);
      }
      MenuScreen menu = game.menu;
      while (menu.menuState != 0)
         press(HASH);
      titleItem(0);
      return menu;
   }

   /** Moves the title menu's choice to the given item with 6. */
   static void titleItem(int index)
   {
      // Eight presses go all the way round the title menu, so an item that is not reached fails
      // instead of looping forever.
      for (int i = 0; i < 8 && game.menu.selectedIndex != index; i++)
         press('6');
      if (game.menu.selectedIndex != index)
         throw new AssertionError("title item " + index + " not reached");
   }

   /** Moves the game menu's choice to the given item with 8. */
   static void menuItem(int index)
   {
      for (int i = 0; i < 8 && game.menuSelection != index; i++)
         press('8');
   }

   /** Opens the game menu with #, if it is closed, and chooses the given item with 5. */
   static void gameMenu(int index)
   {
      if (!game.menuOpen)
         press(HASH);
      menuItem(index);
      press('5');
   }

   /** From the title, NEW GAME then START: waits for the level to be played. */
   static GameScreen newGame()
   {
      title();
      press('5');
      press('5');
      return play();
   }

   /** Waits until a level is loaded and played. */
   static GameScreen play()
   {
      until("a level in play", () -> !GameScreen.menuMode && game.playing && game.levelData != null
            && game.tileImages != null);
      return game;
   }

   /** A key pressed and released at once; waits until the game has taken it. */
   static void press(int key)
   {
      // The mode is read before the key is sent, as the key may change it.
      boolean menu = GameScreen.menuMode;
      boolean panel = menu && game.menu.drawingOverlay;
      // The menu takes a key once per turn of its loop, so the press goes in just after a turn
      // begins.
      if (menu && !panel)
         whileMenuDraws();
      game.keyPressed(key);
      game.keyReleased(key);
      // Each mode has its own sign that the key was taken; in the menu, the menu closing or a
      // panel opening also counts.
      if (panel)
         until("the panel to take key " + key, () -> game.menu.pendingAction == 0 && !game.menu.needsRedraw);
      else if (menu)
         until("the menu to take key " + key, () -> game.menu == null || game.menu.drawingOverlay
               || game.menu.pendingAction == 0 && !game.menu.busy);
      else
         until("the game to take key " + key, () -> game.currentKey == 0);
      // A margin after the key is taken, before the next one.
      pause(150);
   }

   /**
    * Waits until the title menu's loop has begun to draw a frame: a key pressed then waits for the
    * next turn of the loop, where it is taken once.
    */
   private static void whileMenuDraws()
   {
      MenuScreen menu = game.menu;
      long end = System.currentTimeMillis() + 1000;
      // First the frame in progress ends, then a new one begins; both waits share one second.
      while (menu.busy && System.currentTimeMillis() < end)
         Thread.yield();
      while (!menu.busy && System.currentTimeMillis() < end)
         Thread.yield();
      pause(10);
   }

   /** A key held down for the given time. */
   static void hold(int key, long millis)
   {
      game.keyPressed(key);
      pause(millis);
      game.keyReleased(key);
      pause(150);
   }

   /** Locks the levels again and puts back the first difficulty, after a test has unlocked them. */
   static void lockLevels()
   {
      MenuScreen.levelUnlocked = false;
      DataStore.difficulty = 1;
   }

   /** Whether a shot, drop or debris of the given sprite is on its way. */
   static boolean shot(int sprite)
   {
      for (int i = 0; i < game.shotCount; i++)
         if (game.shots[0][i] == sprite)
            return true;
      return false;
   }

   /** The record that the game keeps in the record store. */
   static byte[] record()
   {
      try
      {
         RecordStore store = RecordStore.openRecordStore(GameScreen.saveFileName, false);
         // The game keeps one record, id 1. Opening with false makes an absent store throw, which
         // fails the test.
         byte[] data = store.getRecord(1);
         store.closeRecordStore();
         return data;
      } catch (Exception e)
      {
         throw new AssertionError(e);
      }
   }

   static void until(String what, BooleanSupplier condition)
   {
      // Any wait fails after 30 seconds; the condition is polled every 20 ms.
      long end = System.currentTimeMillis() + 30000;
      while (!condition.getAsBoolean())
      {
         if (System.currentTimeMillis() > end)
            throw new AssertionError("timed out waiting for " + what);
         pause(20);
      }
   }

   static void pause(long millis)
   {
      try
      {
         Thread.sleep(millis);
      } catch (InterruptedException e)
      {
         // The interrupt flag is set again so that a caller can still see it.
         Thread.currentThread().interrupt();
      }
   }
}
