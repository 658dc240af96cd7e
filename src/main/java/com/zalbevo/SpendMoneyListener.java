/*
 * Callback receiving the amount spent on success, or an error string.
 */
package com.zalbevo;

public interface SpendMoneyListener
{
  public void spendMoneySuccess(long amount);

  public void spendMoneyFailed(String error);
}
