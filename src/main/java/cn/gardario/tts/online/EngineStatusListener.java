/*
 * Maps session status callbacks onto OnlineTts handler messages: start becomes 1, finish 2, stop
 * 4, and progress 5, with the progress value boxed as an Integer.
 */
package cn.gardario.tts.online;

class EngineStatusListener
  implements StatusListener
{
  final OnlineTts engine;

  EngineStatusListener(OnlineTts paramOnlineTts)
  {
    this.engine = paramOnlineTts;
  }

  @Override
  public void onStart()
  {
    this.engine.sendEvent(1);
  }

  @Override
  public void onProgress(int paramInt)
  {
    this.engine.sendMessage(5, Integer.valueOf(paramInt));
  }

  @Override
  public void onFinish()
  {
    this.engine.sendEvent(2);
  }

  @Override
  public void onStop()
  {
    this.engine.sendEvent(4);
  }
}
