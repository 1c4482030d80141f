package unnamed;

public interface ListItem2
{
	String getHintText();
}
