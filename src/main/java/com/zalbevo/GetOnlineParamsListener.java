/*
 * Callback receiving a parameters string on success, or an error string.
 */
package com.zalbevo;

public interface GetOnlineParamsListener
{
  public void getOnlineParamsSuccess(String params);

  public void getOnlineParamsFailed(String error);
}
