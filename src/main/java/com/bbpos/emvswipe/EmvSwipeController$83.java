/*
 * Sends command 58 with a two-byte big-endian length supplied by the caller, then the decoded hex
 * bytes, and writes no CommandCodes.modeCode; not ready or a failed send reports DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$83
  implements Runnable
{
  private EmvSwipeController controller;
  private final int dataLength;
  private final String hexData;
  
  EmvSwipeController$83(EmvSwipeController controller, int dataLength, String hexData)
  {
    this.controller = controller;
    this.dataLength = dataLength;
    this.hexData = hexData;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    // The length field is whatever dataLength says, not the decoded array's size, and only 16 bits
    // are kept: 258 gives 0x01 0x02, 65536 gives 0x00 0x00.
    payload.write((byte)(this.dataLength >> 8));
    payload.write((byte)this.dataLength);
    byte[] data = HexCodec.fromHex(this.hexData);
    payload.write(data, 0, data.length);
    if (!this.controller.sendPacket(new DevicePacket((byte)58, payload.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
