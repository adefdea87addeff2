/*
 * Tells the device the outcome of a referral as packet type 28, holding one result byte, after the
 * readiness check. An unready device or a refused send is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class SendReferralResultCommand
  implements Runnable
{
  private EmvSwipeController controller;
  private final EmvSwipeController.ReferralResult result;
  
  SendReferralResultCommand(EmvSwipeController controller, EmvSwipeController.ReferralResult result)
  {
    this.controller = controller;
    this.result = result;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // APPROVED sends 0 and DECLINED sends 1. Any other value, including null, also sends 0 because
    // code starts at 0.
    int code = 0;
    if (this.result == EmvSwipeController.ReferralResult.APPROVED) {
      code = 0;
    } else if (this.result == EmvSwipeController.ReferralResult.DECLINED) {
      code = 1;
    }
    // The int code is cast to a byte, and only 0 or 1 can reach this cast.
    if (!this.controller.sendPacket(new DevicePacket((byte)28, new byte[] { (byte)code }))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
