package com.zalbevo;

public  interface GiveMoneyListener
{
  public abstract void giveMoneySuccess(long amount);

  public abstract void giveMoneyFailed(String error);
}
