/*
 * A single method returns hint text; each implementer decides its content.
 */
package unnamed;

public interface HintProvider
{
	String getHintText();
}
