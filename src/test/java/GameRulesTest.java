import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The rules that the jobs rest on, related cases grouped, on the real MIDlet where they need it. */
public class GameRulesTest
{
   @Test
   public void rleCodesRunsZerosAndSingleBytes()
   {
      // 130 zeros code as 0,126 then 0,4; the two 43s as 43,2; the lone 5 as -5; -7 as a one-zero
      // run 0,1; the last 43 as -43.
      byte[] row = new byte[135];
      row[130] = 43;
      row[131] = 43;
      row[132] = 5;
      row[133] = -7;
      row[134] = 43;
      byte[] coded = DataStore.encodeRle(row.clone());
      // runs stop at 126, a zero is always a run, a single byte is stored negated
      assertArrayEquals(new byte[] {0, 126, 0, 4, 43, 2, -5, 0, 1, -43}, coded);
      // -7 comes back as 0, so the expected row has a zero there.
      row[133] = 0;
      assertArrayEquals("negative bytes are coded as zeros", row, DataStore.decodeRle(coded));
   }

   @Test
   public void textsSplitIntoRecordsAndShiftHighBytes() throws Exception
   {
      DataStore.createInstance();
      // The texts of resource st fall into 4 groups, the first holding 14.
      String[][] texts = DataStore.instance.parseRecords("st");
      assertEquals(4, texts.length);
      assertEquals(14, texts[0].length);
      assertEquals("START", texts[0][13]);
      assertEquals("LOADING", texts[1][0]);
      assertEquals("SOUND OFF", texts[2][7]);
      assertEquals("GAME COMPLETE", texts[3][2]);
      // 0xC0 is 192; shifted by 848 it gives 1040, U+0410. The plain read sign-extends the same
      // byte to U+FFC0.
      assertEquals("after _^ bytes 192-255 are shifted by 848", "\u0410\u0411=X", DataStore.instance.readText("shifted"));
      assertEquals("without it they are not", "\uFFC0", DataStore.instance.readText("plain"));
      assertEquals("a stream that gives its bytes in pieces is read whole", DataStore.instance.readText("st"),
            readTextInPieces("st"));
   }

   @Test
   public void enemiesShootShotsAndContactHurtAndPickupsArmAndHeal()
   {
      GameScreen game = Phone.newGame();
      int[][] e = game.entities;
      // e[1] holds x, e[2] y, e[4] facing and e[12] health. Entity 0 is the player, here at 10
      // tiles with weapon 0 and full health.
      e[1][0] = 10 * game.tileWidth;
      game.weapon = 0;
      e[12][0] = 100;
      // an enemy in range, facing the player, attacks; its shot hurts
      put(game, 1, e[1][0] + 96, 1);
      Phone.until("the enemy's shot", () -> Phone.shot(78));
      Phone.until("the shot to hurt", () -> e[12][0] < 100);
      assertFalse("a shot, not contact", game.hitCooldown);
      // slain, it leaves a pickup: ammo for weapon 1, which switches to it
      put(game, 1, e[1][0] + 40, 0);
      e[12][1] = 1;
      attack(game);
      // Kind -3 is weapon 1's ammo; taking it sets the kind to 0.
      Phone.until("the pickup where the enemy fell", () -> e[0][1] == -3);
      game.keyPressed('6');
      Phone.until("the pickup to be taken", () -> game.weapon == 1);
      game.keyReleased('6');
      assertEquals(20, game.ammo[1]);
      assertEquals(0, e[0][1]);
      // the weapon falls back once its ammo runs out
      game.ammo[1] = 0;
      attack(game);
      Phone.until("the shot", () -> game.weapon == 0);
      assertEquals(0, game.ammo[1]);
      // a heavy's pickup arms weapon 2, a flyer's heals
      e[12][0] = 40;
      pickup(game, 3, -5);
      pickup(game, 4, -2);
      Phone.until("the pickups to be taken", () -> e[0][3] == 0 && e[0][4] == 0);
      assertEquals(2, game.weapon);
      assertEquals(20, game.ammo[2]);
      assertEquals(100, e[12][0]);
      // contact with a walker hurts
      put(game, 2, e[1][0], 0);
      Phone.until("the contact", () -> game.hitCooldown);
      assertTrue(e[12][0] < 100);
   }

   @Test
   public void shotsBreakBlocksByKind()
   {
      GameScreen game = Phone.newGame();
      // 47 (and 48) take the tile above with them and drip
      game.tiles[5][12] = 47;
      game.tiles[5][11] = 37;
      Phone.press('5');
      // Sprite 108 is the debris.
      Phone.until("47 to break, with debris", () -> game.tiles[5][12] == 43 && Phone.shot(108));
      assertEquals(0, game.tiles[5][11]);
      // 99 goes, and the tile below drips
      game.tiles[5][12] = 99;
      // attack waits until the player is free again after the last shot.
      attack(game);
      Phone.until("99 to break", () -> game.tiles[5][12] == 0);
      assertEquals(43, game.tiles[5][13]);
   }

   @Test
   public void dripTilesDropWaterThatHurts()
   {
      GameScreen game = Phone.newGame();
      game.entities[12][0] = 100;
      // Drip tile 43 at column 2, row 9; its drops are sprite 102.
      game.tiles[2][9] = 43;
      Phone.until("a drop", () -> Phone.shot(102));
      Phone.until("the drop to hurt", () -> game.entities[12][0] < 100);
   }

   @Test
   public void levelEndsByLossWinAndGameComplete()
   {
      try
      {
         // a loss, here on a drip tile, keeps the level; 5 plays it again
         GameScreen game = Phone.newGame();
         // Health 4, so one hit is a loss.
         game.entities[12][0] = 4;
         game.entities[1][0] = 16 * game.tileWidth;
         Phone.until("the loss", () -> game.showArrow);
         assertFalse(game.won);
         assertEquals(1, DataStore.slot);
         assertEquals(1, Phone.record()[4]);
         Phone.press('5');
         Phone.play();
         assertEquals(1, DataStore.slot);
         // The replay starts at full health.
         assertEquals(100, game.entities[12][0]);
         // a win below the furthest level reached keeps it
         DataStore.difficulty = 5;
         win(game);
         assertEquals(2, Phone.record()[4]);
         // Byte 0 stays at 5, since a win never lowers the furthest level reached.
         assertEquals(5, Phone.record()[0]);
         // winning level 9 completes the game, resets progress, and shows the title with the credits
         MenuScreen.levelUnlocked = true;
         Phone.title();
         // Difficulty 9 lets 4 wrap from level 1 to level 9.
         DataStore.difficulty = 9;
         Phone.press('5');
         Phone.press('4');
         assertEquals(9, DataStore.slot);
         Phone.press('5');
         Phone.play();
         win(game);
         assertTrue(game.gameCompleted);
         // Completing the game resets the slot, the score and the saved level to their first
         // values.
         assertEquals(1, DataStore.slot);
         assertEquals(0, DataStore.score);
         assertEquals(1, Phone.record()[4]);
         // 5 after the game-complete banner goes to the title with the credits open.
         Phone.press('5');
         Phone.until("the credits", () -> GameScreen.menuMode && game.menu != null && game.menu.drawingOverlay);
         assertTrue(new String(game.menu.textChars).startsWith("CREDITS{"));
      } finally
      {
         Phone.lockLevels();
      }
   }

   @Test
   public void savedGameComesBackWithItsMapChanges()
   {
      GameScreen game = Phone.newGame();
      // The block is broken first, so the map change is part of the save.
      Phone.press('5');
      Phone.until("the block to break", () -> game.tiles[5][12] == 0);
      Phone.hold('6', 400);
      game.kills[2] = 3;
      game.weapon = 2;
      game.ammo[2] = 7;
      // Saved here. The changes after this must be undone by RESTART, item 3, the map's included.
      Phone.gameMenu(2);
      int x = game.entities[1][0];
      game.kills[2] = 0;
      game.weapon = 0;
      game.ammo[2] = 0;
      Phone.hold('6', 400);
      Phone.gameMenu(3);
      assertEquals(x, game.entities[1][0]);
      assertEquals(3, game.kills[2]);
      assertEquals(2, game.weapon);
      assertEquals(7, game.ammo[2]);
      assertEquals("the broken block stays broken", 0, game.tiles[5][12]);
      assertEquals(43, game.tiles[5][13]);
   }

   /**
    * Reads a text through the game's classes loaded anew, by a loader whose resource streams give at
    * most 16 bytes a read.
    */
   private static String readTextInPieces(String resource) throws Exception
   {
      // Classes with no package, the game's, are defined anew here, so their resource reads go
      // through this loader's getResourceAsStream; the rest come from the parent.
      ClassLoader pieces = new ClassLoader(GameRulesTest.class.getClassLoader())
      {
         protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
         {
            if (name.indexOf('.') >= 0)
               return super.loadClass(name, resolve);
            try
            {
               // A name can be asked for again while classes link, and defining it twice throws
               // LinkageError.
               Class<?> loaded = findLoadedClass(name);
               if (loaded != null)
                  return loaded;
               byte[] code = Files.readAllBytes(Paths.get(getResource(name + ".class").toURI()));
               return defineClass(name, code, 0, code.length);
            } catch (Exception e)
            {
               throw new ClassNotFoundException(name, e);
            }
         }

         public InputStream getResourceAsStream(String name)
         {
            return new FilterInputStream(super.getResourceAsStream(name))
            {
               public int read(byte[] b, int off, int len) throws IOException
               {
                  // At most 16 bytes per read, so a reader that expects a whole resource in one
                  // read falls short.
                  return super.read(b, off, Math.min(len, 16));
               }
            };
         }
      };
      Class<?> store = pieces.loadClass("DataStore");
      // newInstance needs DataStore's no-argument constructor.
      return (String) store.getMethod("readText", String.class).invoke(store.newInstance(), resource);
   }

   /** Puts entity i at x on the player's row, facing left (1) or right (0). */
   private static void put(GameScreen game, int i, int x, int facing)
   {
      game.entities[1][i] = x;
      game.entities[2][i] = game.entities[2][0];
      game.entities[4][i] = facing;
   }

   /** Turns entity i into the given pickup, on the player. */
   private static void pickup(GameScreen game, int i, int kind)
   {
      put(game, i, game.entities[1][0], 0);
      // Given a tile's size, it overlaps the player and is taken.
      game.entities[10][i] = game.tileWidth;
      game.entities[11][i] = game.tileHeight;
      game.entities[0][i] = kind;
   }

   /** Attacks with 5, once the player is free to. */
   private static void attack(GameScreen game)
   {
      // A state at or above attackState is taken as busy; a 5 pressed then may not start an
      // attack.
      Phone.until("the player to be free to attack", () -> game.entities[5][0] < game.attackState);
      Phone.press('5');
   }

   /** All enemies gone: the level is won; waits for its banner. */
   private static void win(GameScreen game)
   {
      // Kind 0 removes every enemy; entity 0, the player, stays.
      for (int i = 1; i < game.entityCount; i++)
         game.entities[0][i] = 0;
      Phone.until("the win", () -> game.showArrow);
      assertTrue(game.won);
   }
}
