/*
 * Starts an EMV transaction. After the readiness check it resets the shared session and writes the
 * mode code and an option byte. The controller's tag table then decides the rest: either the
 * caller's data goes inline, with optional session data, in a -121 packet, or it is handed to
 * setTags beside a short -122 packet. An unready device or a refused send is reported as
 * DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class StartEmvCommand
  implements Runnable
{
  private EmvSwipeController controller;
  private final EmvSwipeController.EmvOption option;
  /**
   * The caller's data bytes. The inline path needs them non-null, while the other path passes them
   * to setTags as they are.
   */
  private final byte[] data;
  
  StartEmvCommand(EmvSwipeController controller, EmvSwipeController.EmvOption option, byte[] data)
  {
    this.controller = controller;
    this.option = option;
    this.data = data;
  }
  
  public final void run()
  {
    boolean sent;
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // The session is reset before the payload is built.
    EmvSwipeController.session.reset();
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    payload.write(CommandCodes.modeCode);
    // The second byte is 0 for START and 1 for every other option, including null.
    if (this.option == EmvSwipeController.EmvOption.START) {
      payload.write(0);
    } else {
      payload.write(1);
    }
    // The tag lookup decides the command. When the tag is found, data travels inline in a -121
    // packet; otherwise a -122 packet is sent and data is stored with setTags after the send.
    if (EmvSwipeController.findTag(EmvSwipeController.tagTable, HexCodec.fromHex("070963")) >= 0)
    {
      // data must be non-null on this path because its length is read.
      payload.write(this.data, 0, this.data.length);
      // A flag byte of 1 means session data follows. That data is built before amount, currency,
      // pending result and tag data are reset.
      if (this.controller.cardKey != null)
      {
        payload.write(1);
        byte[] sessionData = this.controller.buildSessionData();
        payload.write(sessionData, 0, sessionData.length);
        // These resets run before sendPacket, so a refused send still leaves the amount, currency,
        // pending result and tag data cleared.
        this.controller.amount = "0";
        this.controller.currency = "0";
        this.controller.setPendingResult(null);
        this.controller.tagData = "";
        this.controller.setWaiting(false);
      }
      else
      {
        payload.write(0);
      }
      // For example, three data bytes without a cardKey give a six-byte payload: the mode code,
      // the option byte, the data, then 0.
      sent = this.controller.sendPacket(new DevicePacket((byte)-121, payload.toByteArray()));
    }
    else
    {
      sent = this.controller.sendPacket(new DevicePacket((byte)-122, payload.toByteArray()));
      this.controller.setTags(this.data);
    }
    if (!sent) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
