package com.zalbevo;

public  interface SpendMoneyListener
{
  public abstract void spendMoneySuccess(long amount);

  public abstract void spendMoneyFailed(String error);
}
