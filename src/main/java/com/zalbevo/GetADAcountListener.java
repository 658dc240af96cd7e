/*
 * Callback receiving a name and amount on success, or an error string.
 */
package com.zalbevo;

public interface GetADAcountListener
{
  public void getADAcountSuccessed(String name, long amount);

  public void getADAcountFailed(String error);
}
