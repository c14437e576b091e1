/*
 * Canvas subclass with an empty paint method; it holds the negative key code values used for the
 * arrow, fire and soft keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas
{
   // Key codes
   static final int KEY_DOWN = -60;
   static final int KEY_LEFT = -61;
   static final int KEY_RIGHT = -62;
   static final int KEY_SOFT_LEFT = -1;
   static final int KEY_SOFT_RIGHT = -4;

   static final int KEY_FIRE = -26;
   static final int KEY_UP = -59;

   public void paint(Graphics g)
   {
   }

}
