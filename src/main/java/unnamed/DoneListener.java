package unnamed;

public interface DoneListener {

    public void onDone();
}
