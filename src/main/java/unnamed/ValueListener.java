/*
 * Callback for components that report a numeric state change to a listener.
 */
package unnamed;

public interface ValueListener
{
    public void onStateChanged(int state);
}
