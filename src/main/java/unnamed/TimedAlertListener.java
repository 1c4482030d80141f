package unnamed;

/**
 * Callback for a TimedAlert, notified after its screen has closed.
 */
public interface TimedAlertListener
{
	/*-------------------------------------------------------------------------
	 * Called by TimedAlert when it is accepted or its time runs out.
	 -------------------------------------------------------------------------*/
	public void onTimeout();
}
