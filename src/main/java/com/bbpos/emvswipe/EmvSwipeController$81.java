/*
 * Sends command 54 whose payload is CommandCodes.modeCode followed by the bytes decoded from the
 * captured hex string, with no length field; a controller that is not ready or a failed send
 * reports DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$81
  implements Runnable
{
  private EmvSwipeController controller;
  private final String hexData;
  
  EmvSwipeController$81(EmvSwipeController controller, String hexData)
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
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    payload.write(CommandCodes.modeCode);
    // Decoding happens only after the isReady check, so a busy controller never parses the string.
    byte[] data = HexCodec.fromHex(this.hexData);
    payload.write(data, 0, data.length);
    if (!this.controller.sendPacket(new DevicePacket((byte)54, payload.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
