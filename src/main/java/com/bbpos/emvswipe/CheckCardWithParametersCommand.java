/*
 * Sends command 122, as CheckCardCommand does, with a longer payload: the mode code, a 16-bit
 * value and two length-prefixed hex fields. The payload is built only after the readiness check.
 * DEVICE_BUSY is posted when audio is off or the tone player refuses the packet.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class CheckCardWithParametersCommand
  implements Runnable
{
  private EmvSwipeController controller;
  private final int value;
  private final String firstHex;
  private final String secondHex;
  
  CheckCardWithParametersCommand(EmvSwipeController controller, int value, String firstHex, String secondHex)
  {
    this.controller = controller;
    this.value = value;
    this.firstHex = firstHex;
    this.secondHex = secondHex;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    payload.write(CommandCodes.modeCode);
    // Only the low 16 bits of value are sent, high byte first. For example, 258 gives 0x01 0x02.
    payload.write((byte)(this.value >> 8));
    payload.write((byte)this.value);
    // Each hex field is one length byte followed by its bytes, and null sends a lone zero. write()
    // keeps only the low 8 bits, so a field must be under 256 bytes.
    if (this.firstHex != null)
    {
      byte[] firstBytes = HexCodec.fromHex(this.firstHex);
      payload.write(firstBytes.length);
      payload.write(firstBytes, 0, firstBytes.length);
    }
    else
    {
      payload.write(0);
    }
    if (this.secondHex != null)
    {
      byte[] secondBytes = HexCodec.fromHex(this.secondHex);
      payload.write(secondBytes.length);
      payload.write(secondBytes, 0, secondBytes.length);
    }
    else
    {
      payload.write(0);
    }
    // Bytes go out in write order. With value 258, firstHex "AB12" and secondHex null, the data is
    // modeCode, 01 02, 02 AB 12, 00.
    if (!this.controller.sendPacket(new DevicePacket((byte)122, payload.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
