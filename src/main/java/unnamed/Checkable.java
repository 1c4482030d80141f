package unnamed;

public interface Checkable {

    public boolean isTrue();
}
