import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: MicroEmulator's own device, copied field by field, that also counts how often
 * Display.vibrate asks it to vibrate.
 */
final class VibrationCounter extends J2SEDevice
{
   private final Device host;
   int asked;

   private VibrationCounter(Device host)
   {
      this.host = host;
   }

   public boolean vibrate(int duration)
   {
      asked++;
      // Counted, then vibrated as the device would.
      return super.vibrate(duration);
   }

   /** Puts a counter in the place of the current device. */
   static VibrationCounter install() throws Exception
   {
      Device host = DeviceFactory.getDevice();
      VibrationCounter counter = new VibrationCounter(host);
      // Every instance field from J2SEDevice upward is copied, so the counter acts as the
      // emulator's device, while host and asked stay its own.
      for (Class<?> c = J2SEDevice.class; c != null; c = c.getSuperclass())
         for (Field f : c.getDeclaredFields())
            if (!Modifier.isStatic(f.getModifiers()))
            {
               f.setAccessible(true);
               f.set(counter, f.get(host));
            }
      // From here on, Display.vibrate reaches the counter.
      DeviceFactory.setDevice(counter);
      return counter;
   }

   /** Gives the device back its place. */
   void remove()
   {
      DeviceFactory.setDevice(host);
   }
}
