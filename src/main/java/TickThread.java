/**
 * Background loop that wakes every 30 ms, takes any pending GameScreen.soundEvent and passes it to
 * GameScreen.playMusic; clearing active ends the loop, and running then turns false.
 */
public class TickThread implements Runnable
{
   private GameScreen game;
   static volatile boolean running = false;
   static volatile boolean active = false;
   static boolean ready;
   static int tickCount = 0;
   Thread thread;
   
   public TickThread(GameScreen game)
   {
      this.game = game;
      thread = new Thread(this);
      active = true;
      thread.start();
   }

   public TickThread()
   {
   }

   public final void run()
   {
      running = true;
      while (active)
      {
         try
         {
            Thread.sleep(30);
         } catch (Exception e)
         {}
         int event;
         // The event is read and reset to -1 under one lock, so each posted event plays once.
         synchronized (GameScreen.class)
         {
            event = GameScreen.soundEvent;
            GameScreen.soundEvent = -1;
         }
         if (event >= 0)
         {
            GameScreen.playMusic( event );
         }
      }
      running = false;
   }
}
