package unnamed;

/**
 * Work handed to CallbackQueue, run on its worker thread with the argument it was enqueued with.
 */
public interface Callback {
    public void invoke(Object argument);
}
