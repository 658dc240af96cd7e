/*
 * Callback receiving a name and total amount, or an error string on failure.
 */
package com.zalbevo;

public interface GetTotalMoneyListener
{
  public void getTotalMoneySuccessed(String name, long amount);

  public void getTotalMoneyFailed(String error);
}
