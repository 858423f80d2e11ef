/*
 * Bridges audio callbacks into an OnlineTts, feeding each chunk to the engine's current session
 * and to its message handler, and ending or cancelling that session when synthesis completes.
 */
package cn.gardario.tts.online;

class EngineAudioListener
  implements AudioListener
{
  final OnlineTts engine;

  EngineAudioListener(OnlineTts paramOnlineTts)
  {
    this.engine = paramOnlineTts;
  }

  @Override
  public void onStop()
  {
    this.engine.sendEvent(4);
  }

  @Override
  public void onAudio(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    // The null check lets chunks still reach the handler as message 16 when no session has been
    // created.
    if (this.engine.session != null)
      this.engine.session.write(paramArrayOfByte);
    this.engine.sendMessage(16, paramArrayOfByte);
  }

  @Override
  public void onComplete(int paramInt)
  {
    // Code 0 marks the session's data as finished; any other code cancels the session and posts
    // message 13 carrying the code.
    if (paramInt == 0)
    {
      if (this.engine.session != null)
      {
        this.engine.session.endOfData();
      }
    }
    else
    {
      this.engine.stopSession();
      this.engine.sendMessage(13, Integer.valueOf(paramInt));
    }
  }
}
