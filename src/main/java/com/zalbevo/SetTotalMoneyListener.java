package com.zalbevo;

public  interface SetTotalMoneyListener
{
  public abstract void setTotalMoneySuccessed(String name, long amount);

  public abstract void setTotalMoneyFailed(String error);
}
