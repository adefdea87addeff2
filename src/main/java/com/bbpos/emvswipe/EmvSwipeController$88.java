package com.bbpos.emvswipe;

final class EmvSwipeController$88
  implements Runnable
{
  EmvSwipeController$88(EmvSwipeController paramEmvSwipeController) {}
  
  public final void run()
  {
    // Runs calibration directly, with no readiness check and no packet sent.
    CommandCodes.startAutoConfig();
  }
}
