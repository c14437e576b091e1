public class TickThread implements Runnable
{
   private GameScreen game;
   static volatile boolean running = false;
   static boolean active = false;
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
         if (GameScreen.soundEvent >= 0)
         {
            GameScreen.playMusic( game.soundEvent );
            game.soundEvent = -1;
         }
      }
      running = false;
   }
}
