/*
 * Sends the block that blockIndex selects from the controller's dataBlocks as packet type 118. The
 * decoded hex follows a seven-byte header: the mode code, the fixed bytes 33, 255, 0 and 0, and a
 * two-byte length. blockIndex is read here but never changed.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendDataBlockCommand
  implements Runnable
{
  private EmvSwipeController controller;
  
  SendDataBlockCommand(EmvSwipeController controller)
  {
    this.controller = controller;
  }
  
  public final void run()
  {
    // Any failure to start, whether the device is not ready or the send fails, is reported as
    // DEVICE_BUSY.
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // The session is reset before the packet is built and sent.
    EmvSwipeController.session.reset();
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    // blockIndex must be a valid index into dataBlocks, or this throws before anything is sent.
    byte[] block = HexCodec.fromHex(this.controller.dataBlocks[this.controller.blockIndex]);
    payload.write(CommandCodes.modeCode);
    payload.write(33);
    payload.write(255);
    payload.write(0);
    payload.write(0);
    // The block length goes out as two bytes, high byte first. For example, 300 bytes gives 0x01
    // then 0x2C, so a block must not exceed 65535 bytes.
    payload.write(0xFF & block.length >> 8);
    payload.write(0xFF & block.length);
    // With the seven header bytes in front, a 300-byte block makes a 307-byte payload.
    payload.write(block, 0, block.length);
    if (!this.controller.sendPacket(new DevicePacket((byte)118, payload.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
