package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$58
  implements Runnable
{
  private EmvSwipeController controller;
  private final EmvSwipeController.EmvOption option;
  private final byte[] data;
  
  EmvSwipeController$58(EmvSwipeController paramEmvSwipeController, EmvSwipeController.EmvOption paramEmvOption, byte[] paramArrayOfByte)
  {
    this.controller = paramEmvSwipeController;
    this.option = paramEmvOption;
    this.data = paramArrayOfByte;
  }
  
  public final void run()
  {
    boolean bool;
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // The session is reset before the payload is built.
    EmvSwipeController.session.reset();
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    localByteArrayOutputStream.write(CommandCodes.modeCode);
    // The second byte is 0 for START and 1 for every other option, including null.
    if (this.option == EmvSwipeController.EmvOption.START) {
      localByteArrayOutputStream.write(0);
    } else {
      localByteArrayOutputStream.write(1);
    }
    // The tag lookup decides the command. When the tag is found, data travels inline in a -121
    // packet; otherwise a -122 packet is sent and data is stored with setTags after the send.
    if (EmvSwipeController.findTag(EmvSwipeController.tagTable, HexCodec.fromHex("070963")) >= 0)
    {
      // data must be non-null on this path because its length is read.
      localByteArrayOutputStream.write(this.data, 0, this.data.length);
      // A flag byte of 1 means session data follows. That data is built before amount, currency,
      // pending result and tag data are reset.
      if (this.controller.cardKey != null)
      {
        localByteArrayOutputStream.write(1);
        byte[] arrayOfByte = this.controller.buildSessionData();
        localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
        this.controller.amount = "0";
        this.controller.currency = "0";
        this.controller.setPendingResult(null);
        this.controller.tagData = "";
        this.controller.setWaiting(false);
      }
      else
      {
        localByteArrayOutputStream.write(0);
      }
      bool = this.controller.sendPacket(new DevicePacket((byte)-121, localByteArrayOutputStream.toByteArray()));
    }
    else
    {
      bool = this.controller.sendPacket(new DevicePacket((byte)-122, localByteArrayOutputStream.toByteArray()));
      this.controller.setTags(this.data);
    }
    if (!bool) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
