/*
 * Starts an EMV transaction with the largest payload of the start commands. After the readiness
 * check it resets the shared session, writes the mode code and an option byte, then looks up as
 * many as three tags in the controller's tag table to pick a layout. The first layout sends only
 * those two bytes and passes data to setTags. Later layouts add the caller's data, session data
 * when a cardKey exists, the five values and the two hex fields. Packets that carry data inline
 * are type -121, the rest are -122, and any refused send is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Like the option-based start command, but with five two-byte values and two length-prefixed hex
 * fields that are added only for some tag tables.
 */
final class StartEmvWithValuesCommand
  implements Runnable
{
  private EmvSwipeController controller;
  /**
   * Compared by exact, case-sensitive equality, so "start" counts as a non-START option and writes
   * 1.
   */
  private final String option;
  /**
   * May be null in every layout. Null selects a -122 packet, and only a non-null array is written
   * inline and read for its length.
   */
  private final byte[] data;
  /**
   * Each value keeps only its low sixteen bits on the wire, so 70000 goes out as 0x11 0x70.
   */
  private final int value1;
  /**
   * value2 to value5 are written even when negative, so -1 goes out as 0xFF 0xFF; only value1 is
   * tested.
   */
  private final int value2;
  private final int value3;
  private final int value4;
  private final int value5;
  /**
   * Hex text decoded only in the layout chosen when the third tag is found; every other layout
   * ignores both fields.
   */
  private final String field1;
  private final String field2;
  
  StartEmvWithValuesCommand(EmvSwipeController controller, String option, byte[] data, int value1, int value2, int value3, int value4, int value5, String field1, String field2)
  {
    this.controller = controller;
    this.option = option;
    this.data = data;
    this.value1 = value1;
    this.value2 = value2;
    this.value3 = value3;
    this.value4 = value4;
    this.value5 = value5;
    this.field1 = field1;
    this.field2 = field2;
  }
  
  public final void run()
  {
    boolean sent;
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // The session is reset before the payload is built.
    EmvSwipeController.session.reset();
    // The mode code and the option byte always lead the payload, whichever layout follows.
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    payload.write(CommandCodes.modeCode);
    // Only the exact string START gives 0. Any other string gives 1, not just
    // START_WITH_FORCE_ONLINE, and a null option throws here.
    if (this.option.equals("START"))
    {
      payload.write(0);
    }
    else
    {
      this.option.equals("START_WITH_FORCE_ONLINE");
      payload.write(1);
    }
    // Three tag lookups choose one of four payload layouts. Each later branch is reached only
    // after the earlier tags were found.
    if (EmvSwipeController.findTag(EmvSwipeController.tagTable, HexCodec.fromHex("070963")) < 0)
    {
      // When the first tag is absent, data is stored with setTags and only the mode and option
      // bytes go out as -122.
      this.controller.setTags(this.data);
      // Here setTags runs before the send, whereas StartEmvCommand calls it after sending.
      sent = this.controller.sendPacket(new DevicePacket((byte)-122, payload.toByteArray()));
    }
    else if ((EmvSwipeController.findTag(EmvSwipeController.tagTable, HexCodec.fromHex("070963")) >= 0) && (EmvSwipeController.findTag(EmvSwipeController.tagTable, HexCodec.fromHex("070B61")) < 0))
    {
      // First tag present, second absent: null data falls back to the short -122 packet, and
      // otherwise data goes inline in -121.
      if (this.data == null)
      {
        sent = this.controller.sendPacket(new DevicePacket((byte)-122, payload.toByteArray()));
      }
      else
      {
        // This layout ends after the session flag and any session data, and sends neither the
        // values nor the hex fields. Four data bytes without a cardKey give 1 + 1 + 4 + 1 = 7
        // bytes.
        payload.write(this.data, 0, this.data.length);
        // A flag byte of 1 means session data follows. That data is built before amount, currency,
        // pending result and tag data are reset.
        if (this.controller.cardKey != null)
        {
          payload.write(1);
          byte[] sessionData = this.controller.buildSessionData();
          payload.write(sessionData, 0, sessionData.length);
          // These resets run before sendPacket, so a refused send still leaves the amount,
          // currency, pending result and tag data cleared.
          this.controller.amount = "0";
          this.controller.currency = "0";
          this.controller.setPendingResult(null);
          this.controller.tagData = "";
          this.controller.setWaiting(false);
        }
        else
        {
          payload.write(0);
        }
        sent = this.controller.sendPacket(new DevicePacket((byte)-121, payload.toByteArray()));
      }
    }
    else if ((EmvSwipeController.findTag(EmvSwipeController.tagTable, HexCodec.fromHex("070B61")) >= 0) && (EmvSwipeController.findTag(EmvSwipeController.tagTable, HexCodec.fromHex("070B63")) < 0))
    {
      // Second tag present, third absent: this layout is like the previous one, but the five
      // values follow the session flag when value1 is zero or more.
      if (this.data == null)
      {
        this.controller.setTags(this.data);
        sent = this.controller.sendPacket(new DevicePacket((byte)-122, payload.toByteArray()));
      }
      else
      {
        payload.write(this.data, 0, this.data.length);
        if (this.controller.cardKey != null)
        {
          payload.write(1);
          byte[] sessionData = this.controller.buildSessionData();
          payload.write(sessionData, 0, sessionData.length);
          this.controller.amount = "0";
          this.controller.currency = "0";
          this.controller.setPendingResult(null);
          this.controller.tagData = "";
          this.controller.setWaiting(false);
        }
        else
        {
          payload.write(0);
        }
        // A negative value1 leaves out all five values. Otherwise each is written as two bytes,
        // high first, so 1000 gives 0x03 0xE8.
        if (this.value1 >= 0)
        {
          payload.write(0xFF & this.value1 >> 8);
          payload.write(0xFF & this.value1);
          payload.write(0xFF & this.value2 >> 8);
          payload.write(0xFF & this.value2);
          payload.write(0xFF & this.value3 >> 8);
          payload.write(0xFF & this.value3);
          payload.write(0xFF & this.value4 >> 8);
          payload.write(0xFF & this.value4);
          payload.write(0xFF & this.value5 >> 8);
          payload.write(0xFF & this.value5);
        }
        // Four data bytes, no cardKey and a non-negative value1 give 1 + 1 + 4 + 1 + 10 = 17
        // bytes.
        sent = this.controller.sendPacket(new DevicePacket((byte)-121, payload.toByteArray()));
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
        // This form writes no data and no session flag, so the values sit right after the option
        // byte.
        if (this.value1 >= 0)
        {
          payload.write(0xFF & this.value1 >> 8);
          payload.write(0xFF & this.value1);
          payload.write(0xFF & this.value2 >> 8);
          payload.write(0xFF & this.value2);
          payload.write(0xFF & this.value3 >> 8);
          payload.write(0xFF & this.value3);
          payload.write(0xFF & this.value4 >> 8);
          payload.write(0xFF & this.value4);
          payload.write(0xFF & this.value5 >> 8);
          payload.write(0xFF & this.value5);
        }
        // Each field is one length byte followed by its bytes, and null writes a zero length. A
        // field of 256 bytes or more breaks that single-byte length.
        if (this.field1 != null)
        {
          // An odd-length string drops its last digit, so "A1B" writes length 1 and then 0xA1.
          byte[] field1Bytes = HexCodec.fromHex(this.field1);
          payload.write(field1Bytes.length);
          payload.write(field1Bytes, 0, field1Bytes.length);
        }
        else
        {
          payload.write(0);
        }
        if (this.field2 != null)
        {
          byte[] field2Bytes = HexCodec.fromHex(this.field2);
          payload.write(field2Bytes.length);
          payload.write(field2Bytes, 0, field2Bytes.length);
        }
        else
        {
          payload.write(0);
        }
        // A non-negative value1, field1 "A1B2" and a null field2 give 2 + 10 + 3 + 1 = 16 bytes,
        // all sent in a -122 packet despite the added fields.
        sent = this.controller.sendPacket(new DevicePacket((byte)-122, payload.toByteArray()));
      }
      else
      {
        // The inline part matches the two earlier inline layouts, including the same resets when a
        // cardKey exists.
        payload.write(this.data, 0, this.data.length);
        if (this.controller.cardKey != null)
        {
          payload.write(1);
          byte[] sessionData = this.controller.buildSessionData();
          payload.write(sessionData, 0, sessionData.length);
          this.controller.amount = "0";
          this.controller.currency = "0";
          this.controller.setPendingResult(null);
          this.controller.tagData = "";
          this.controller.setWaiting(false);
        }
        else
        {
          payload.write(0);
        }
        // This layout puts an extra zero byte between the session flag and the values. Removing it
        // shifts every later field.
        payload.write(0);
        if (this.value1 >= 0)
        {
          payload.write(0xFF & this.value1 >> 8);
          payload.write(0xFF & this.value1);
          payload.write(0xFF & this.value2 >> 8);
          payload.write(0xFF & this.value2);
          payload.write(0xFF & this.value3 >> 8);
          payload.write(0xFF & this.value3);
          payload.write(0xFF & this.value4 >> 8);
          payload.write(0xFF & this.value4);
          payload.write(0xFF & this.value5 >> 8);
          payload.write(0xFF & this.value5);
        }
        // The fields use the same one-byte length prefix as in the no-data form above.
        if (this.field1 != null)
        {
          byte[] field1Bytes = HexCodec.fromHex(this.field1);
          payload.write(field1Bytes.length);
          payload.write(field1Bytes, 0, field1Bytes.length);
        }
        else
        {
          payload.write(0);
        }
        if (this.field2 != null)
        {
          byte[] field2Bytes = HexCodec.fromHex(this.field2);
          payload.write(field2Bytes.length);
          payload.write(field2Bytes, 0, field2Bytes.length);
        }
        else
        {
          payload.write(0);
        }
        // Four data bytes, no cardKey, a non-negative value1 and both fields null give 2 + 4 + 1 +
        // 1 + 10 + 2 = 20 bytes.
        sent = this.controller.sendPacket(new DevicePacket((byte)-121, payload.toByteArray()));
      }
    }
    // Every layout that sends ends here; the UNKNOWN case has already returned without sending.
    if (!sent) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
