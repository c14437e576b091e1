import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title's EXIT destroys the MIDlet; it runs in a JVM of its own, as it ends the launch. */
public class GameExitTest
{
   @Test
   public void job10ExitOnTheTitleDestroysTheMIDlet()
   {
      Phone.title();
      Phone.titleItem(5);
      assertEquals("EXIT", GameScreen.texts[0][Phone.game.menu.selectedIndex]);
      // The keys go straight to the game, without Phone.press, whose waits are for the menu to
      // take a key; here the wait is for the MIDlet's end.
      Phone.game.keyPressed('5');
      Phone.game.keyReleased('5');
      Phone.until("the MIDlet to be destroyed", () -> MainMIDlet.instance == null);
      assertNull(DataStore.instance);
      // The emulator lets go of the MIDlet only after it is destroyed, so this is waited for
      // separately.
      Phone.until("the emulator to take the MIDlet away",
            () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet));
   }
}
