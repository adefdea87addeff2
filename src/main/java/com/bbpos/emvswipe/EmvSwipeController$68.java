package com.bbpos.emvswipe;

final class EmvSwipeController$68
  implements Runnable
{
  private EmvSwipeController controller;
  private final String hex;
  
  EmvSwipeController$68(EmvSwipeController paramEmvSwipeController, String paramString)
  {
    this.controller = paramEmvSwipeController;
    this.hex = paramString;
  }
  
  public final void run()
  {
    boolean bool;
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // A null hex string is passed to DevicePacket as a null payload and is not decoded. Otherwise
    // the decoded bytes are sent as they are.
    if (this.hex != null) {
      bool = this.controller.sendPacket(new DevicePacket((byte)18, HexCodec.fromHex(this.hex)));
    } else {
      bool = this.controller.sendPacket(new DevicePacket((byte)18, null));
    }
    if (!bool) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
