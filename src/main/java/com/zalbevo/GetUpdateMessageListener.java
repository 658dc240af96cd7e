/*
 * Callback receiving a version and message on success, or an error string.
 */
package com.zalbevo;

public interface GetUpdateMessageListener
{
  public void getGetUpdateMessageSuccessed(String version, String message);

  public void getGetUpdateMessageFailed(String error);
}
