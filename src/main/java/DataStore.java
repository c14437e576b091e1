import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Singleton giving access to the settings record kept in RMS and to the
 * application's packed resources.
 */
public final class DataStore
{
   /**
    * Set by createInstance and cleared by clearInstance. Instance methods such as readResource
    * need it non-null.
    */
   public static DataStore instance;   
   /** Saved settings record */
   static byte[] saveBuffer;
   /** Header resource data */
   static byte[] headerBuffer;
   static byte saveVersion;
   /** Size of the RMS record */
   static int recordSize;
   static int slot;
   static int difficulty;
   static int bonus;
   static boolean soundOn;
   /**
    * Copied once at class initialisation, so later changes to GameScreen.dataSize are not seen
    * here.
    */
   static int dataLength = GameScreen.dataSize;
   static byte[] backupBuffer;
   /** Name of the record store */
   private static String recordName;   
   static boolean musicOn;
   static boolean vibrateOn;
   static int score;
   static boolean suspended;
   
   static
   {
      recordSize = GameScreen.recordBytes;
      recordName = GameScreen.saveFileName;
      saveVersion = GameScreen.defaultSaveVersion;
      difficulty = 1;
      musicOn = true;
      vibrateOn = true;
      soundOn = true;
      slot = 1;
      bonus = 0;
      score = 0;      
      // serializeState and applyState use indices 0..9, so recordSize must be at least 10.
      saveBuffer = new byte[recordSize];
      backupBuffer = new byte[recordSize];
   }
   
   /*
    * Restores the default settings.
    */
   private static final void resetState()
   {                  
      difficulty = 1;
      musicOn = true;
      vibrateOn = true;
      soundOn = true;
      slot = 1;
      GameScreen.levelIndex = 0;
      GameScreen.packedValue = 0;
      score = 0;
      bonus = 0;
   }

   /**
    * Only a store holding exactly one record, with id 1, counts as saved data. The buffer must be
    * at least as long as that record, or getRecord throws. Any failure falls through to resetting
    * the defaults and writing them back, which replaces the stored record.
    */
   static final byte[] loadRecord(String storeName, byte[] buffer)
   {
      RecordStore store;
      boolean found = false;
      try
      {
         store = RecordStore.openRecordStore(storeName, true);
         if (store.getNumRecords() == 1)
         {
            store.getRecord(1, buffer, 0);
            found = true;
         }
         store.closeRecordStore();
      } catch (Exception e)
      {
      } finally
      {
         store = null;
      }
      if (!found)
      {
         resetState();
         buffer = serializeState(buffer);
         saveRecord(storeName, buffer);
      }

      return buffer;
   }

   private static final void saveRecord(String storeName, byte[] buffer)
   {
      RecordStore store = null;
      try
      {
         store = RecordStore.openRecordStore(storeName, true);
         // The store is deleted and recreated rather than appending. RMS never reuses record ids,
         // and a fresh store starts again at id 1, which loadRecord reads.
         if (store.getNumRecords() == 1)
         {
            store.closeRecordStore();
            if (RecordStore.listRecordStores() != null)
               RecordStore.deleteRecordStore(storeName);
            store = RecordStore.openRecordStore(storeName, true);
         }
         store.addRecord(buffer, 0, buffer.length);
         store.closeRecordStore();
      } catch (Exception e)
      {
         try
         {
            store.closeRecordStore();
         } catch (Exception ex)
         {}
      } finally
      {
         store = null;
      }
   }

   /**
    * Method used to decode a row that has been coded with RLE algorithm.
    * 
    * @param input -
    *            row of bytes to be decoded
    */
   public static byte[] decodeRle(byte[] input)
   {
      // Decoded output is limited to 4096 bytes; a longer result throws. A negative byte stands
      // for one copy of its negation. Any other byte is a value followed by its run length, and a
      // value with no length after it is dropped. Example: {5, 3, -7} decodes to {5, 5, 5, 7}.
      byte[] output = new byte[4096];

      int inLength = input.length;

      int in = 0;
      int out = 0;
      byte b, l = 0;

      while (in < inLength)
      {
         if (input[in] < 0)
         // Single byte stored negated
         {
            b = input[in];
            b = (byte) -b;
            l = 1;
            in++;
         } else // End of < 0
         // Byte followed by its run length
         {
            b = input[in];
            in++;
            if (in < inLength)
            {
               l = input[in];
               in++;
            } else
               break;
         } // End of else

         // Recopy length times the byte read
         for (int k = out, len = out + l; k < len; k++)
            output[k] = b;
         out = out + l;
      } // End of while

      // Return retrieved row
      byte[] res = new byte[out];
      for (int i = 0; i < out; i++)
         res[i] = output[i];
      return res;
   }

   /**
    * Loads the saved settings record and applies it.
    */
   static final void load()
   {
      saveBuffer = loadRecord(recordName, saveBuffer);
      // The record is always applied, whether it was read or freshly written with defaults.
      saveBuffer = applyState(saveBuffer);
   }

   static final void save()
   {
      saveBuffer = serializeState(saveBuffer);
      saveRecord(recordName, saveBuffer);
   } // End of method

   final void loadHeader()
   {      
      if (headerBuffer == null)
         headerBuffer = readResource("hd", 160);
   }

   /**
    * Fields are separated by '=' and records by CR, optionally followed by LF. A lone LF is kept
    * inside a field. Limits are 50 fields per record and 200 records. Example: "a=b\r\nc" gives
    * {{"a","b"},{"c"}}. Text ending in CR gives a final record with no fields.
    */
   public final String[][] parseRecords(String filename)
   {
      String value = readText(filename);
      int max = 50;
      String[][] params = new String[200][];
      params[0] = new String[max];
      int indexField;
      int indexRecord = 0;
      
      char startTag = '=';
      char endTag = 13; // CR
      char endTag2 = 10; // LF
      int i, end, start = 0;

      for (i = indexField = 0; i < value.length(); i++)
      {
         char c = value.charAt(i);
         if (c == startTag | c == endTag)
         {
            params[indexRecord][indexField] = value.substring(start, i);
            start = i + 1;
            indexField++;
         }   

         if (c == endTag)
         {            
            if (i + 1 < value.length() && value.charAt(i + 1) == endTag2)
               start = ++i + 1;
            indexField = 0;
            params[++indexRecord] = new String[max];
         }
      }
      // LAST RECORD
      end = i;
      if (end > start && start < value.length())
      {
         params[indexRecord][indexField++] = value.substring(start, value.length());
         indexRecord++;
      }
      String[][] ret = new String[indexRecord][];
      for (int b = 0; b < indexRecord; b++)
      {
         for (indexField = 0; indexField < max && params[b][indexField] != null; indexField++)
         { }
         ret[b] = new String[indexField];
         System.arraycopy( params[b] , 0, ret[b] , 0, indexField);
      }
      
      return ret;
   }// End of method

   /**
    * Method used to read data stored in program resources
    * 
    * @param resource
    *           - resource to be opened
    * @param size
    *           - number of bytes to read
    */
   protected final byte[] readResource(String resource, int size)
   {
      byte[] check;

      // Nokia devices read through readResourceBytes
      try
      {
         // A Nokia-only class is probed to choose the reader. On other devices the lookup throws,
         // and the code falls back to the inline loop.
         Class.forName("com.nokia.mid.ui.FullCanvas");
         check = readResourceBytes(resource, size);

         // FullCanvas is missing on non-Nokia devices
      } catch (Exception exc)
      {         
         // Any bytes not read stay zero. A missing resource leaves the whole array zero-filled.
         check = new byte[size];
         try
         {
            // Data resources are stored under a .png name whatever their content.
            InputStream is = this.getClass().getResourceAsStream("/" + resource + ".png");
            int offset = 0, actualRead;
            // read may return fewer bytes than asked, so reading repeats until the buffer is full
            // or the stream ends.
            while (offset < check.length && (actualRead = is.read(check, offset, check.length - offset)) > 0)
               offset += actualRead;
            is.close();
         } catch (Exception ex)
         {}
      }

      return check;
   }// End of method

   /**
    * Method used to read data stored in program resources, XOR version
    * 
    * @param resource
    *           - resource to be opened
    * @param size
    *           - number of bytes to read
    * @param seed
    *           - first XOR key byte, incremented for each following byte
    */
   protected final byte[] readXorResource(String resource, int size, int seed)
   {
      // The key byte starts at seed and increases by one per byte, wrapping at 256. Example: seed
      // 0xFE gives 0xFE, 0xFF, 0x00.
      byte[] data = readResource(resource, size);
      int j;
      byte z;
      z = (byte) seed;
      for (j = 0; j < size; j++)
      {
         data[j] ^= z;
         z++;
      }
      
      return data;
   }

   public final byte[] readResourceBytes(String resource, int size)
   {
      InputStream i;
      DataInputStream  dataInputStream;
      byte[] data = new byte[size];

      try
      {
         i = this.getClass().getResourceAsStream("/" + resource + ".png");
         if (i == null) return data;          
         dataInputStream = new DataInputStream(i); 
         
         int offset = 0;
         int actualRead;
         do
         {             
             actualRead = dataInputStream.read(data, offset, data.length - offset);
             offset += actualRead; 
         }
         while (actualRead != -1 && offset < data.length);
     
         dataInputStream.close();
      } catch (Exception exc)
      {}

      return data;
   }

   /**
    * Returns the text between the find-th '=' and the next '=', or up to the end of the text. find
    * 0 means from the start up to the first '='. Example: in "a=b=c", find 0, 1 and 2 give "a",
    * "b" and "c". If there are fewer than find '=' characters, null is returned.
    */
   public final String getValue(String filename, int find)
   {
      int i, tags = 0;
      String text = readText(filename);
      int end = text.length();
      int start_index = -1;
      int end_index = -1;
      char startTag = '=';
      String retV = null;

      if (find == 0) start_index = 0;

      for (i = 0; i < end; i++)
      {
         if (text.charAt(i) == startTag)
         {
            tags++;
            if (tags >= find)
            {
               if (start_index < 0) start_index = i + 1;
               else if( end_index < 0 ) end_index = i;
            }
         }
      }

      if( start_index >= 0 & end_index < 0 ) end_index = i;
      if( start_index >= 0 & end_index > 0 )
         retV = text.substring( start_index, end_index );

      return retV;
   }// End of method

   /**
    * Layout: two header bytes, then text ending at the first zero byte or at dataLength. The
    * header bytes are never part of the text. Without the marker, bytes above 127 become chars
    * 0xFF80..0xFFFF through sign extension.
    */
   public final String readText(String resource)
   {
      String ret = "";

      byte[] bin;
      int i, start = 2, end;
      bin = readResource(resource, dataLength);
      end = bin.length - start;

      int pivot = dataLength;
      int bb;
      // Text ends at the first zero byte after the two-byte header
      for (i = start; i < end + start; i++)
         if(bin[i] == 0)
         {
            end = i - start;
            pivot = i;
            break;
         }

      char[] ch = new char[end];
      for (i = 0; i < end; i++)
         ch[i] = (char) bin[i + start];

      // Bytes 192..255 are shifted by 848 only when the text starts
      // with '_' followed by '^' or '&'
      i = 0;

      while (i < pivot)
      {
         bb = bin[i];
         if (bb < 0) bb += 256;

         if( bb == 0 ) break;

         if (bb >= 192 & bb <= 0xFF)
            ch[i - start] = (char) (bb += 848);

         if (i != 0)
         {
            i++;
            continue;
         }

         if (bb != 95) break;

         if( bin[1] == '^' ) { i = start; continue; }
         if( bin[1] != '&' ) break;
         i = start;
      }

      try
      {
         ret = new String( ch );
      } catch (Exception e )
      { }
               
      return ret;
   }// End of method

   public static byte[] encodeRle(byte[] input)
   {
      int inLength = input.length;
      // Negative bytes are zeroed in the caller's array itself, not in a copy.
      for (int i = 0; i < inLength; i++)
         if (input[i] < 0)
            input[i] = 0;

      // Worst case is two output bytes per input byte.
      byte[] output = new byte[(inLength) * 2 + 7];

      int out = 0; // Write position in output
      int in = 0; // Read position in input

      byte beg;
      while (in < inLength)
      // Iteration on every run
      {
         beg = input[in]; // Current byte
         int limit = in; // Start of the run

         // Runs stop at 126, so the count always fits in a positive byte and cannot be mistaken
         // for a single-byte marker.
         while ((in < inLength) & (in - limit < 126) // Limit run to 126
               && (beg == input[in])) // As long as same byte
            in++;

         // Single non-zero byte
         if ((in - limit <= 1) && (beg != 0))
         {
            // Store the byte negated
            output[out] = (byte) -beg;
            out++;

         } else
         // Run of bytes, or zero byte
         {
            // Copy byte in output
            output[out] = beg;
            out++;

            // Copy length of the run
            output[out] = (byte) (in - limit);
            out++;

         } // End of else

      } // End of while

      // Generate result
      byte[] res = new byte[out];
      for (int i = 0; i < out; i++)
         res[i] = output[i];

      // Return result
      return res;
   } // End of method
   
   private static final byte[] applyState(byte[] record)
   {
      // Record layout: 0 difficulty, 1..3 music/vibrate/sound flags, 4 slot, 5 level index, 6..7
      // packed value, 8 score, 9 bonus.
      difficulty = record[0];
      musicOn = record[1] > 0;
      vibrateOn = record[2] > 0;
      soundOn = record[3] > 0;      
      slot = record[4];
      GameScreen.levelIndex = record[5];
      GameScreen.packedValue = GameScreen.combineBytes(record[6], record[7]);
      // Score and bonus are saved as one byte each and come back in -128..127. Example: score 300
      // is saved as 44.
      score = record[8];
      bonus = record[9];
      return record;
   }

   public static final void clearInstance()
   {
      // Music is stopped before the instance is dropped.
      GameScreen.stopMusic();
      instance = null;
   }

   public static final void createInstance()
   {
      DataStore.instance = new DataStore();
   }

   private static final byte[] serializeState(byte[] record)
   {
      record[0] = (byte) difficulty;
      // Flags are written as 0 or 1; applyState treats any positive byte as on.
      record[1] = 0;
      if (musicOn)
         record[1] = 0x01;
      record[2] = 0;
      if (vibrateOn)
         record[2] = 0x01;
      record[3] = 0;
      if (soundOn)
         record[3] = 0x01;
      
      record[4] = (byte) slot;
      record[5] = (byte) GameScreen.levelIndex;
      byte[] pk = GameScreen.splitToBytes(GameScreen.packedValue);
      record[6] = pk[0];
      record[7] = pk[1];
      record[8] = (byte) score;     
      record[9] = (byte) bonus;         
      return record;
   }

} // CLass end
