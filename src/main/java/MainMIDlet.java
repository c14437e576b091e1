import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet
{
   static MainMIDlet instance;
   static GameScreen game;

   public MainMIDlet()
   {
      instance = this; // Created to allow later destroy access
      DataStore.createInstance();
      // Creates the instance of the main canvas
      game = new GameScreen();
   }

   public void destroyApp(boolean unconditional)
   {
      notifyDestroyed();
   }

   public void pauseApp()
   {
      notifyPaused();
   }

   // Shuts down the MIDlet
   public static void quit()
   {
      // Releases the DataStore
      DataStore.clearInstance();
      // Closes the MIDlet
      instance.destroyApp(true);
      instance.notifyDestroyed();
      // Nullifies the MIDlet instance
      instance = null;
   }

   public void startApp()
   {
      // Set on every start, including a resume after pauseApp, so the game always reopens in menu
      // mode.
      GameScreen.menuMode = true;
      game.showScreen();
   }   
      
}
