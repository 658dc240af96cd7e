package com.zalbevo;

public  interface GetTotalMoneyListener
{
  public abstract void getTotalMoneySuccessed(String name, long amount);

  public abstract void getTotalMoneyFailed(String error);
}
