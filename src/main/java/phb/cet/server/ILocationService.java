package phb.cet.server;

/**
 * Contract of GpsSvr's binder: start and stop reporting, and query the run flag.
 */
public interface ILocationService {
	public void start();
	public void stop();
	public boolean isRun();
}
