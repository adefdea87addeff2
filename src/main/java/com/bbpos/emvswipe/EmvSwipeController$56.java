/*
 * Decodes two hex strings and sends them in one command 64 packet, after CommandCodes.modeCode,
 * with each block placed behind its index byte; a controller that is not ready or a failed send
 * reports DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$56
  implements Runnable
{
  private EmvSwipeController controller;
  private final String hexA;
  private final String hexB;
  private final int indexA;
  private final int indexB;
  
  EmvSwipeController$56(EmvSwipeController controller, String hexA, String hexB, int indexA, int indexB)
  {
    this.controller = controller;
    this.hexA = hexA;
    this.hexB = hexB;
    this.indexA = indexA;
    this.indexB = indexB;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    byte[] bytesA = HexCodec.fromHex(this.hexA);
    byte[] bytesB = HexCodec.fromHex(this.hexB);
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    payload.write(CommandCodes.modeCode);
    // Only the index's low 8 bits are kept, and no block lengths are written: indexes 1 and 2 with
    // decoded {AB} and {CD, EF} give modeCode, 01, AB, 02, CD, EF.
    payload.write(this.indexA);
    payload.write(bytesA, 0, bytesA.length);
    payload.write(this.indexB);
    payload.write(bytesB, 0, bytesB.length);
    if (!this.controller.sendPacket(new DevicePacket((byte)64, payload.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
