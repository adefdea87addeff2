package com.bbpos.emvswipe;

final class EmvSwipeController$57
  implements Runnable
{
  private EmvSwipeController controller;
  private final EmvSwipeController.EmvOption option;
  
  EmvSwipeController$57(EmvSwipeController paramEmvSwipeController, EmvSwipeController.EmvOption paramEmvOption)
  {
    this.controller = paramEmvSwipeController;
    this.option = paramEmvOption;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    boolean bool;
    // START sends the mode code followed by a zero byte, since Java zero-fills new arrays.
    // START_WITH_FORCE_ONLINE sets that second byte to 1.
    if (this.option == EmvSwipeController.EmvOption.START)
    {
      EmvSwipeController localEmvSwipeController2 = this.controller;
      byte[] arrayOfByte2 = new byte[2];
      arrayOfByte2[0] = CommandCodes.modeCode;
      bool = localEmvSwipeController2.sendPacket(new DevicePacket((byte)-122, arrayOfByte2));
    }
    else
    {
      // Any other option, including null, is rejected as INPUT_INVALID and nothing is sent.
      if (this.option != EmvSwipeController.EmvOption.START_WITH_FORCE_ONLINE)
      {
        this.controller.notifyError(EmvSwipeController.Error.INPUT_INVALID);
        return;
      }
      EmvSwipeController localEmvSwipeController1 = this.controller;
      byte[] arrayOfByte1 = new byte[2];
      arrayOfByte1[0] = CommandCodes.modeCode;
      arrayOfByte1[1] = 1;
      bool = localEmvSwipeController1.sendPacket(new DevicePacket((byte)-122, arrayOfByte1));
    }
    if (!bool) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
