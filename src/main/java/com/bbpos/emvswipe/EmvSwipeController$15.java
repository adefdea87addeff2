package com.bbpos.emvswipe;

import java.util.Hashtable;

final class EmvSwipeController$15
  implements Runnable
{
  private final Hashtable result;
  
  EmvSwipeController$15(EmvSwipeController paramEmvSwipeController, Hashtable paramHashtable)
  {
    this.result = paramHashtable;
  }
  
  public final void run()
  {
    // Passes the result table unchanged to the static listener; the controller argument is not
    // stored.
    EmvSwipeController.listener.onReturnViposBatchExchangeApduResult(this.result);
  }
}
