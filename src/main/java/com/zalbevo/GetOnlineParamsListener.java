package com.zalbevo;

public  interface GetOnlineParamsListener
{
  public abstract void getOnlineParamsSuccess(String params);

  public abstract void getOnlineParamsFailed(String error);
}
