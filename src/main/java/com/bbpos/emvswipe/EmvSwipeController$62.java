/*
 * Sends command 10 carrying one byte per character of the digit string, reporting DEVICE_BUSY when
 * the controller is not ready or when the send fails.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$62
  implements Runnable
{
  private EmvSwipeController controller;
  private final String digits;
  
  EmvSwipeController$62(EmvSwipeController controller, String digits)
  {
    this.controller = controller;
    this.digits = digits;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    for (int i = 0; i < this.digits.length(); i++) {
      // Each character is parsed alone, so "1234" becomes 01 02 03 04; a non-digit makes parseInt
      // throw before sending, and an empty string sends an empty payload.
      payload.write(Integer.parseInt(this.digits.substring(i, 1 + i)));
    }
    if (!this.controller.sendPacket(new DevicePacket((byte)10, payload.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
