/*
 * Draws text from one sprite sheet image, using a per-glyph table of six metric bytes loaded from
 * the packed resource "cf". Every character goes through glyphIndex to pick a table column.
 * drawChar clips the graphics to that glyph's box and draws the whole sheet offset so that only
 * the glyph shows. The measuring methods add up advances (width plus spacing) so that
 * computeAlignment can shift the pen before drawString or drawChars run. renderLines uses the same
 * calls to paint boxed multi-line text into a new image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
   public static final int ALIGN_BOTTOM = 32;
   public static final int ALIGN_BASELINE = 64;
   public static final int ALIGN_LEFT = 0;
   public static final int ALIGN_TOP = 16;
   public static final int ALIGN_NONE = 0;
   public static final int ALIGN_RIGHT = 8;
   public static final int ALIGN_HCENTER = 1;
   public static final int ALIGN_VCENTER = 2;
   public static final int ALIGN_DEFAULT = ALIGN_NONE;
   /**
    * Has value 0 like ALIGN_NONE and ALIGN_LEFT, so computeAlignment adds no offset for it.
    */
   public static final int ALIGN_CENTER = 0;
   /**
    * Six rows indexed by glyph, as drawChar reads them: rows 0 and 1 are the glyph's position in
    * the sheet, row 2 its width, row 3 its height, and rows 4 and 5 the x and y draw offsets.
    */
   byte[][] metrics;
   int backgroundColor;
   Image sheet;
   int spacing;
   int lineGap;
   int glyphCount = 127;
   int borderColor;
   
   public BitmapFont()
   {
      spacing = 1; 
      lineGap = 1;
      borderColor = 0x000000;
      backgroundColor = 0xFFFFFF;
      
      // Metrics must be loaded before any measuring, because every advance and the line height
      // read them.
      if (metrics == null)
         loadMetrics();
      if (sheet == null)
         loadSheet();
   }
   
   /**
    * Returns {dx, dy} to add to the pen. For example, a 40-pixel-wide string with ALIGN_HCENTER
    * gives dx = -20, and ALIGN_RIGHT gives -40; TOP, LEFT and BASELINE leave 0.
    */
   private final int[] computeAlignment(String s, int alignment, int start, int count)
   {
      int offset[] = new int[2];
      int height = getLineHeight();
      int width = measureChars(s, start, count);
      if ((alignment & ALIGN_BOTTOM) > 0)
         offset[1] -= height;
      if ((alignment & ALIGN_VCENTER) > 0)
         offset[1] -= height >> 1;
      if ((alignment & ALIGN_RIGHT) > 0)
         offset[0] -= width;
      if ((alignment & ALIGN_HCENTER) > 0)
         offset[0] -= width >> 1;

      return offset;
   }

   public int charAdvance(char c)
   {
      // Newlines and carriage returns advance 0, so measuring text that contains them gives the
      // width of all its lines as one run.
      int width = spacing + metrics[2][glyphIndex(c)];
      if (c == '\n' | c == '\r')
         width = 0;
      return width;
   }

   public int measureChars(char[] chars, int offset, int len)
   {
      int ix;
      int x = 0;
      for (ix = 0; ix < len; ix++)
      {
         x += charAdvance(chars[ix + offset]);
      }

      return x;
   }
   
   public int measureChars(String s, int offset, int len)
   {
      int ix;
      int x = 0;
      for (ix = 0; ix < len; ix++)
      {
         x += charAdvance(s.charAt(ix + offset));
      }

      return x;
   }
   
   private final void loadMetrics()
   {
      // The resource stores six consecutive bytes per glyph, and the loop transposes them into
      // rows. The array has glyphCount + 2 columns, and the last two stay zero.
      byte[] bar = DataStore.instance.readResource("cf", DataStore.dataLength);
      metrics = new byte[6][glyphCount + 2];
      int i = 0;
      for (int x = 0; x < glyphCount; x++)
      {
         for (int y = 0; y < 6; y++)
         {
            metrics[y][x] = bar[i];
            i++;
         }
      }
   }
   
   private final void loadSheet()
   {
      try
      {
         // If the image cannot be created, sheet stays null.
         sheet = Image.createImage("/fnt.png");
      } catch (Exception e)
      {}
   }

   public final int drawChar(Graphics g, char c, int x, int y)
   {
      // The caller's clip is saved so it can be restored after the per-glyph clip.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();

      int idx = glyphIndex(c);
      byte baseline = metrics[3][idx];
      // The clip box's top is y minus the height minus the row 5 offset, so y marks the bottom of
      // the glyph's box.
      g.setClip(x + metrics[4][idx], y - metrics[5][idx] - baseline, metrics[2][idx], metrics[3][idx]);
      g.drawImage(sheet, x - metrics[0][idx] + metrics[4][idx], y - metrics[1][idx] - metrics[5][idx] - baseline, Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipWidth, clipHeight);

      return charAdvance(c);
   }

   public final void drawChars(Graphics g, char[] c, int off, int len, int x, int y, int align)
   {
      int xx = x;
      // Moves y from the top of the line to its bottom, because drawChar treats y as the glyph's
      // bottom edge.
      int yy = y + getLineHeight() - lineGap;
      int offset [] = computeAlignment(new String(c, off, len), align, 0, len);
      xx += offset[0];
      yy += offset[1];

      for (int i = off; i < off + len; i++)
      {
         xx += drawChar(g, c[i], xx, yy);
      }
   }

   public final void drawString(Graphics g, String str, int x, int y, int align)
   {
      int len = str.length();

      int xx = x;
      int yy = y + getLineHeight() - lineGap;
      int offset [] = computeAlignment(str, align, 0, len);
      xx += offset[0];
      yy += offset[1];

      for (int i = 0; i < len; i++)
      {
         xx += drawChar(g, str.charAt(i), xx, yy);
      }
   }

   public final Image renderLines(String[] strs)
   {
      Graphics  g;
      int len = strs.length;
      int width = 0, height, x = 0, y2 = 0;
      // The image adds a 3-pixel margin on each side (the +6) inside a 1-pixel border; its width
      // is the widest line.
      height = len * getLineHeight();
      for( int i = 0; i < len; i++ )
      {
         int w = measureString( strs[i] );
         if( width < w )
            width = w;
      }
      Image img = Image.createImage( width + 6, height + 6 );
      g = img.getGraphics();
      g.setColor( backgroundColor );
      g.fillRect( 0, 0, img.getWidth(), img.getHeight() );
      g.setColor( borderColor );
      g.drawRect( 0, 0, img.getWidth() - 1, img.getHeight() - 1 );

      for( int i = 0; i < len; i++ )
      {
         drawString( g, strs[i], x+3, y2+3, Graphics.TOP | Graphics.LEFT );
         y2 += getLineHeight();
      }

      return img;
   }

   /**
    * Copies num strings starting at index start, then renders them.
    */
   public final Image renderLines(String[] strs, int start, int num)
   {
      int a;
      String[] newstring = new String[num];

      for( a=0; a<num; a++ )
         newstring[a] = strs[a+start];

      return( renderLines( newstring ) );
   }

   public final void setBackgroundColor(int color)
   {
      backgroundColor = color;
   }

   public final void setBackgroundColor(int red, int green, int blue)
   {
      // Packs the components as 0xRRGGBB, so (255, 128, 0) gives 0xFF8000; a component above 255
      // spills into its neighbour.
      setBackgroundColor(red * 0x10000 + green * 0x100 + blue);
   }

   public int getLeading()
   {
      return 0;
   }
   
   public static BitmapFont createInstance()
   {
      return new BitmapFont();
   }
   
   public static BitmapFont createInstance(int fontHeight, int fontWeight, int fontSize)
   {
      return new BitmapFont();
   }

   public int getLineHeight()
   {
      // Trace of glyphIndex(1049): 1049 > 848 gives 201, which is in 192..223, so 201 - 96 = 105,
      // and 105 - 32 = 73. The height of glyph 73 plus lineGap is the line height.
      return lineGap + metrics[3][glyphIndex(1049)];
   }
   
   private int glyphIndex(int chr)
   {
      // Lowercase a-z fold onto uppercase, so 'a' becomes 65 and then glyph 33. Codes 192..223 and
      // 224..255 both land on glyphs 64..95, and anything out of range falls back to glyph 0.
      if( chr > 848 )
         chr -= 848;
      
      if (chr >= 97 & chr <= 122)
      {
         //lowercase
         chr -= 32;
      } else if (chr >= 192 & chr <= 223)
      {
         //uppercase
         chr -= 0x60;
      } else if (chr >= 0xe0 & chr <= 0xff)
      {
         //lowercase
         chr -= 0x80;
      }
      chr -= 32;
      if (chr < 0 | chr >= glyphCount)
         chr = 0;
      return chr;
   }
   
   public final void setBorderColor(int color)
   {
      borderColor = color;
   }

   public final void setBorderColor(int red, int green, int blue)
   {
      setBorderColor(red * 0x10000 + green * 0x100 + blue);
   }

   public void apply(BitmapFont icon)
   {}
   
   public int measureString(String s)
   {
      int ix;
      int x = 0;

      int length = s.length();

      for (ix = 0; ix < length; ix++)
      {
         x += charAdvance(s.charAt(ix));
      }

      return x;
   }
}
