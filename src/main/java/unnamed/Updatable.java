package unnamed;

/**
 * Told when the user accepts a confirmation dialog (CommandForm, TimedAlert).
 */
public interface Updatable {
    /**
     * Carries out the action the user confirmed.
     */
    public void onConfirmed();
}
