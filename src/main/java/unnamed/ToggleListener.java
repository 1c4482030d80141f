package unnamed;

/**
 * Callback that receives the new value of a boolean setting.
 */
public interface ToggleListener
{
    /*-----------------------------------------------------------------------------
     * Notified when a boolean state changes.
     * -----------------------------------------------------------------------------*/   
    public void onChanged( boolean given );
}
