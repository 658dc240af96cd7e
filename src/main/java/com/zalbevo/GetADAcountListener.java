package com.zalbevo;

public abstract interface GetADAcountListener
{
  public abstract void getADAcountSuccessed(String name, long amount);

  public abstract void getADAcountFailed(String error);
}
