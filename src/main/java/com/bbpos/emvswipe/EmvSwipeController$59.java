package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Like the option-based start command, but with five two-byte values and two length-prefixed hex
 * fields that are added only for some tag tables.
 */
final class EmvSwipeController$59
  implements Runnable
{
  private EmvSwipeController controller;
  private final String option;
  private final byte[] data;
  private final int value1;
  private final int value2;
  private final int value3;
  private final int value4;
  private final int value5;
  private final String field1;
  private final String field2;
  
  EmvSwipeController$59(EmvSwipeController paramEmvSwipeController, String paramString1, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, String paramString2, String paramString3)
  {
    this.controller = paramEmvSwipeController;
    this.option = paramString1;
    this.data = paramArrayOfByte;
    this.value1 = paramInt1;
    this.value2 = paramInt2;
    this.value3 = paramInt3;
    this.value4 = paramInt4;
    this.value5 = paramInt5;
    this.field1 = paramString2;
    this.field2 = paramString3;
  }
  
  public final void run()
  {
    boolean bool;
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // The session is reset before the payload is built.
    EmvSwipeController.session.reset();
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    localByteArrayOutputStream.write(CommandCodes.modeCode);
    // Only the exact string START gives 0. Any other string gives 1, not just
    // START_WITH_FORCE_ONLINE, and a null option throws here.
    if (this.option.equals("START"))
    {
      localByteArrayOutputStream.write(0);
    }
    else
    {
      this.option.equals("START_WITH_FORCE_ONLINE");
      localByteArrayOutputStream.write(1);
    }
    // Three tag lookups choose one of four payload layouts. Each later branch is reached only
    // after the earlier tags were found.
    if (EmvSwipeController.findTag(EmvSwipeController.tagTable, HexCodec.fromHex("070963")) < 0)
    {
      // When the first tag is absent, data is stored with setTags and only the mode and option
      // bytes go out as -122.
      this.controller.setTags(this.data);
      bool = this.controller.sendPacket(new DevicePacket((byte)-122, localByteArrayOutputStream.toByteArray()));
    }
    else if ((EmvSwipeController.findTag(EmvSwipeController.tagTable, HexCodec.fromHex("070963")) >= 0) && (EmvSwipeController.findTag(EmvSwipeController.tagTable, HexCodec.fromHex("070B61")) < 0))
    {
      // First tag present, second absent: null data falls back to the short -122 packet, and
      // otherwise data goes inline in -121.
      if (this.data == null)
      {
        bool = this.controller.sendPacket(new DevicePacket((byte)-122, localByteArrayOutputStream.toByteArray()));
      }
      else
      {
        localByteArrayOutputStream.write(this.data, 0, this.data.length);
        // A flag byte of 1 means session data follows. That data is built before amount, currency,
        // pending result and tag data are reset.
        if (this.controller.cardKey != null)
        {
          localByteArrayOutputStream.write(1);
          byte[] arrayOfByte3 = this.controller.buildSessionData();
          localByteArrayOutputStream.write(arrayOfByte3, 0, arrayOfByte3.length);
          this.controller.amount = "0";
          this.controller.currency = "0";
          this.controller.setPendingResult(null);
          this.controller.tagData = "";
          this.controller.setWaiting(false);
        }
        else
        {
          localByteArrayOutputStream.write(0);
        }
        bool = this.controller.sendPacket(new DevicePacket((byte)-121, localByteArrayOutputStream.toByteArray()));
      }
    }
    else if ((EmvSwipeController.findTag(EmvSwipeController.tagTable, HexCodec.fromHex("070B61")) >= 0) && (EmvSwipeController.findTag(EmvSwipeController.tagTable, HexCodec.fromHex("070B63")) < 0))
    {
      // Second tag present, third absent: this layout is like the previous one, but the five
      // values follow the session flag when value1 is zero or more.
      if (this.data == null)
      {
        this.controller.setTags(this.data);
        bool = this.controller.sendPacket(new DevicePacket((byte)-122, localByteArrayOutputStream.toByteArray()));
      }
      else
      {
        localByteArrayOutputStream.write(this.data, 0, this.data.length);
        if (this.controller.cardKey != null)
        {
          localByteArrayOutputStream.write(1);
          byte[] arrayOfByte2 = this.controller.buildSessionData();
          localByteArrayOutputStream.write(arrayOfByte2, 0, arrayOfByte2.length);
          this.controller.amount = "0";
          this.controller.currency = "0";
          this.controller.setPendingResult(null);
          this.controller.tagData = "";
          this.controller.setWaiting(false);
        }
        else
        {
          localByteArrayOutputStream.write(0);
        }
        // A negative value1 leaves out all five values. Otherwise each is written as two bytes,
        // high first, so 1000 gives 0x03 0xE8.
        if (this.value1 >= 0)
        {
          localByteArrayOutputStream.write(0xFF & this.value1 >> 8);
          localByteArrayOutputStream.write(0xFF & this.value1);
          localByteArrayOutputStream.write(0xFF & this.value2 >> 8);
          localByteArrayOutputStream.write(0xFF & this.value2);
          localByteArrayOutputStream.write(0xFF & this.value3 >> 8);
          localByteArrayOutputStream.write(0xFF & this.value3);
          localByteArrayOutputStream.write(0xFF & this.value4 >> 8);
          localByteArrayOutputStream.write(0xFF & this.value4);
          localByteArrayOutputStream.write(0xFF & this.value5 >> 8);
          localByteArrayOutputStream.write(0xFF & this.value5);
        }
        bool = this.controller.sendPacket(new DevicePacket((byte)-121, localByteArrayOutputStream.toByteArray()));
      }
    }
    else
    {
      // An unrecognised tag table is reported as UNKNOWN and nothing is sent.
      if (EmvSwipeController.findTag(EmvSwipeController.tagTable, HexCodec.fromHex("070B63")) < 0)
      {
        this.controller.notifyError(EmvSwipeController.Error.UNKNOWN);
        return;
      }
      // Third tag present: even without data, the five values and both hex fields are appended to
      // a -122 packet.
      if (this.data == null)
      {
        this.controller.setTags(this.data);
        if (this.value1 >= 0)
        {
          localByteArrayOutputStream.write(0xFF & this.value1 >> 8);
          localByteArrayOutputStream.write(0xFF & this.value1);
          localByteArrayOutputStream.write(0xFF & this.value2 >> 8);
          localByteArrayOutputStream.write(0xFF & this.value2);
          localByteArrayOutputStream.write(0xFF & this.value3 >> 8);
          localByteArrayOutputStream.write(0xFF & this.value3);
          localByteArrayOutputStream.write(0xFF & this.value4 >> 8);
          localByteArrayOutputStream.write(0xFF & this.value4);
          localByteArrayOutputStream.write(0xFF & this.value5 >> 8);
          localByteArrayOutputStream.write(0xFF & this.value5);
        }
        // Each field is one length byte followed by its bytes, and null writes a zero length. A
        // field of 256 bytes or more breaks that single-byte length.
        if (this.field1 != null)
        {
          byte[] arrayOfByte4 = HexCodec.fromHex(this.field1);
          localByteArrayOutputStream.write(arrayOfByte4.length);
          localByteArrayOutputStream.write(arrayOfByte4, 0, arrayOfByte4.length);
        }
        else
        {
          localByteArrayOutputStream.write(0);
        }
        if (this.field2 != null)
        {
          byte[] arrayOfByte3 = HexCodec.fromHex(this.field2);
          localByteArrayOutputStream.write(arrayOfByte3.length);
          localByteArrayOutputStream.write(arrayOfByte3, 0, arrayOfByte3.length);
        }
        else
        {
          localByteArrayOutputStream.write(0);
        }
        bool = this.controller.sendPacket(new DevicePacket((byte)-122, localByteArrayOutputStream.toByteArray()));
      }
      else
      {
        localByteArrayOutputStream.write(this.data, 0, this.data.length);
        if (this.controller.cardKey != null)
        {
          localByteArrayOutputStream.write(1);
          byte[] arrayOfByte2 = this.controller.buildSessionData();
          localByteArrayOutputStream.write(arrayOfByte2, 0, arrayOfByte2.length);
          this.controller.amount = "0";
          this.controller.currency = "0";
          this.controller.setPendingResult(null);
          this.controller.tagData = "";
          this.controller.setWaiting(false);
        }
        else
        {
          localByteArrayOutputStream.write(0);
        }
        // This layout puts an extra zero byte between the session flag and the values. Removing it
        // shifts every later field.
        localByteArrayOutputStream.write(0);
        if (this.value1 >= 0)
        {
          localByteArrayOutputStream.write(0xFF & this.value1 >> 8);
          localByteArrayOutputStream.write(0xFF & this.value1);
          localByteArrayOutputStream.write(0xFF & this.value2 >> 8);
          localByteArrayOutputStream.write(0xFF & this.value2);
          localByteArrayOutputStream.write(0xFF & this.value3 >> 8);
          localByteArrayOutputStream.write(0xFF & this.value3);
          localByteArrayOutputStream.write(0xFF & this.value4 >> 8);
          localByteArrayOutputStream.write(0xFF & this.value4);
          localByteArrayOutputStream.write(0xFF & this.value5 >> 8);
          localByteArrayOutputStream.write(0xFF & this.value5);
        }
        if (this.field1 != null)
        {
          byte[] arrayOfByte1 = HexCodec.fromHex(this.field1);
          localByteArrayOutputStream.write(arrayOfByte1.length);
          localByteArrayOutputStream.write(arrayOfByte1, 0, arrayOfByte1.length);
        }
        else
        {
          localByteArrayOutputStream.write(0);
        }
        if (this.field2 != null)
        {
          byte[] arrayOfByte = HexCodec.fromHex(this.field2);
          localByteArrayOutputStream.write(arrayOfByte.length);
          localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
        }
        else
        {
          localByteArrayOutputStream.write(0);
        }
        bool = this.controller.sendPacket(new DevicePacket((byte)-121, localByteArrayOutputStream.toByteArray()));
      }
    }
    if (!bool) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
