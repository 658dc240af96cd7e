package com.zalbevo;

public interface GetUpdateMessageListener
{
  public abstract void getGetUpdateMessageSuccessed(String version, String message);

  public abstract void getGetUpdateMessageFailed(String error);
}
