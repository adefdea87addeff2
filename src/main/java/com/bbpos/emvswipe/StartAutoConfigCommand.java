/*
 * Starts auto configuration through a static CommandCodes call; the controller passed in is not
 * kept.
 */
package com.bbpos.emvswipe;

final class StartAutoConfigCommand
  implements Runnable
{
  StartAutoConfigCommand(EmvSwipeController controller) {}
  
  public final void run()
  {
    // Runs calibration directly, with no readiness check and no packet sent.
    CommandCodes.startAutoConfig();
  }
}
