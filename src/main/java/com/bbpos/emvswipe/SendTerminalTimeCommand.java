/*
 * Passes caller-built time bytes on as one packet after the readiness check. The field keeps the
 * caller's array reference rather than a copy, so any change the caller makes before run() is what
 * gets sent.
 */
package com.bbpos.emvswipe;

final class SendTerminalTimeCommand
  implements Runnable
{
  private EmvSwipeController controller;
  private final byte[] data;
  
  SendTerminalTimeCommand(EmvSwipeController controller, byte[] data)
  {
    this.controller = controller;
    this.data = data;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // Byte.MIN_VALUE is the command byte -128 (0x80). data is sent unchanged, without the mode
    // code that most commands put first.
    if (!this.controller.sendPacket(new DevicePacket(Byte.MIN_VALUE, this.data))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
