import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas
{
   // Key codes
   static final int KEY_PRIMARY = -60;
   static final int KEY_SECONDARY = -61;
   static final int KEY_TERTIARY = -62;
   static final int KEY_BACK = -1;
   static final int KEY_FIRE = -4;

   static final int KEY_LEFT_SOFT = -26;
   static final int KEY_RIGHT_SOFT = -59;

   public void paint(Graphics g)
   {
   }

}
