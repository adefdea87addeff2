/*
 * Starts an EMV transaction from an option alone. After the readiness check it sends a two-byte
 * -122 packet holding the mode code and an option byte. Unlike the other start commands, it
 * rejects unknown options with INPUT_INVALID, and it neither resets the session nor looks at the
 * tag table.
 */
package com.bbpos.emvswipe;

final class StartEmvOptionCommand
  implements Runnable
{
  private EmvSwipeController controller;
  private final EmvSwipeController.EmvOption option;
  
  StartEmvOptionCommand(EmvSwipeController controller, EmvSwipeController.EmvOption option)
  {
    this.controller = controller;
    this.option = option;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    boolean sent;
    // START sends the mode code followed by a zero byte, since Java zero-fills new arrays.
    // START_WITH_FORCE_ONLINE sets that second byte to 1.
    if (this.option == EmvSwipeController.EmvOption.START)
    {
      byte[] data = new byte[2];
      data[0] = CommandCodes.modeCode;
      sent = this.controller.sendPacket(new DevicePacket((byte)-122, data));
    }
    else
    {
      // Any other option, including null, is rejected as INPUT_INVALID and nothing is sent.
      if (this.option != EmvSwipeController.EmvOption.START_WITH_FORCE_ONLINE)
      {
        this.controller.notifyError(EmvSwipeController.Error.INPUT_INVALID);
        return;
      }
      byte[] data = new byte[2];
      data[0] = CommandCodes.modeCode;
      data[1] = 1;
      sent = this.controller.sendPacket(new DevicePacket((byte)-122, data));
    }
    // Only the two accepted options reach this check; a rejected option has already returned.
    if (!sent) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
