/*
 * Callback receiving a name and the amount set, or an error string.
 */
package com.zalbevo;

public interface SetTotalMoneyListener
{
  public void setTotalMoneySuccessed(String name, long amount);

  public void setTotalMoneyFailed(String error);
}
