/*
 * Callback receiving the amount given on success, or an error string.
 */
package com.zalbevo;

public interface GiveMoneyListener
{
  public void giveMoneySuccess(long amount);

  public void giveMoneyFailed(String error);
}
