/*
 * Resets the shared EmvSwipeController.session, then sends command 118 carrying
 * CommandCodes.modeCode, four fixed bytes, a two-byte length and the decoded hex data; DEVICE_BUSY
 * is reported when not ready or on a failed send.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$78
  implements Runnable
{
  private EmvSwipeController controller;
  private final String hexData;
  
  EmvSwipeController$78(EmvSwipeController controller, String hexData)
  {
    this.controller = controller;
    this.hexData = hexData;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // The reset comes before the payload is built, so it still runs if sendPacket later fails.
    EmvSwipeController.session.reset();
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    byte[] data = HexCodec.fromHex(this.hexData);
    payload.write(CommandCodes.modeCode);
    payload.write(27);
    payload.write(255);
    payload.write(0);
    payload.write(0);
    // Big-endian length of the decoded data: 300 bytes gives 0x01 then 0x2C.
    payload.write(0xFF & data.length >> 8);
    payload.write(0xFF & data.length);
    payload.write(data, 0, data.length);
    if (!this.controller.sendPacket(new DevicePacket((byte)118, payload.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
