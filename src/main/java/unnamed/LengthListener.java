package unnamed;

public interface LengthListener {

    public void onLengthChanged(int letterCount);
}
