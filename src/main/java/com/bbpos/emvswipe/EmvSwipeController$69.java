package com.bbpos.emvswipe;

final class EmvSwipeController$69
  implements Runnable
{
  private EmvSwipeController controller;
  private final EmvSwipeController.ReferralResult result;
  
  EmvSwipeController$69(EmvSwipeController paramEmvSwipeController, EmvSwipeController.ReferralResult paramReferralResult)
  {
    this.controller = paramEmvSwipeController;
    this.result = paramReferralResult;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // APPROVED sends 0 and DECLINED sends 1. Any other value, including null, also sends 0 because
    // j starts at 0.
    int j = 0;
    if (this.result == EmvSwipeController.ReferralResult.APPROVED) {
      j = 0;
    } else if (this.result == EmvSwipeController.ReferralResult.DECLINED) {
      j = 1;
    }
    if (!this.controller.sendPacket(new DevicePacket((byte)28, new byte[] { (byte)j }))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
