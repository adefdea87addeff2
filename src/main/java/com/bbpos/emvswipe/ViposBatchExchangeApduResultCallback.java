/*
 * Wraps one result table in a Runnable that passes it to the controller's static listener; the
 * table is neither read nor checked here.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class ViposBatchExchangeApduResultCallback
  implements Runnable
{
  /**
   * The caller's table itself, not a copy.
   */
  private final Hashtable result;
  
  ViposBatchExchangeApduResultCallback(EmvSwipeController controller, Hashtable result)
  {
    this.result = result;
  }
  
  public final void run()
  {
    // Passes the result table unchanged to the static listener; the controller argument is not
    // stored.
    EmvSwipeController.listener.onReturnViposBatchExchangeApduResult(this.result);
  }
}
