import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The game menu's EXIT saves and quits; it runs in a JVM of its own, as it ends the launch. */
public class GameMenuExitTest
{
   @Test
   public void job14ExitInTheGameMenuSavesAndQuits()
   {
      GameScreen game = Phone.newGame();
      Phone.hold('6', 500);
      int x = game.entities[1][0];
      Phone.press(Phone.HASH);
      // Item 6 of the game menu, opened by #, is EXIT.
      Phone.menuItem(6);
      // Sent straight to the game, as the launch ends here.
      game.keyPressed('5');
      game.keyReleased('5');
      Phone.until("the MIDlet to be destroyed", () -> MainMIDlet.instance == null);
      assertNull(DataStore.instance);
      byte[] record = Phone.record();
      // EXIT saved first: byte 8 is set, and bytes 12 and 13 hold the x walked to.
      assertEquals(1, record[8]);
      assertEquals(x, GameScreen.toShort(record[12], record[13]));
   }
}
