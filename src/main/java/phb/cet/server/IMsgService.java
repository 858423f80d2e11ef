package phb.cet.server;

/**
 * Contract of GetMsgService's binder for run control and background or hide mode.
 */
public interface IMsgService {
	public void start();
	public void stop();
	public boolean isRun();
	public void setbgMode(boolean isbg);
	public void sethideMode(boolean ishide);
}
