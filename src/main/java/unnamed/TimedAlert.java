package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class TimedAlert
        extends dn
        implements Runnable
{
	public TimedAlert( String title,
							String message,
							ViewBase previous,
							TimedAlertListener listener )
	{
		// With a listener it asks yes or no; without one it only offers close.
		super( title, message, previous );
		this.listener = listener;
		if ( listener != null )
		{
			form.addCommand( acceptCommand );
			form.addCommand( cancelCommand );
		}
		else
		{
			form.addCommand( okCommand );
		}
		return;
	}
	
	public final void run()
	{
		try
		{
			// Each step is 200 ms, so a total of n shows the alert for about n/5 seconds.
			while ( elapsed < total )
			{
				elapsed++;
				Navigator.getInstance().repaint();
				Thread.sleep( 200 );
			}
			Navigator.getInstance().show( previous );
			// commandAction sets total to 0, which keeps this from firing a second time after the
			// user already answered.
			if ( total > 0 ) listener.onTimeout();
		}
		catch ( Exception e )
		{
            
		}
		return;
	}
	
	public final void commandAction( Command cmd, Displayable disp )
	{
		Navigator.getInstance().show( previous );
		if ( cmd == acceptCommand ) listener.onTimeout();
		total = 0;
		return;
	}
	
	/*-----------------
	 * Commands
	 -----------------*/
	public Command okCommand     = new Command( UiStrings.close, Command.OK,     1 );
	public Command acceptCommand = new Command( UiStrings.yes,   Command.OK,     1 );
	public Command cancelCommand = new Command( UiStrings.no,    Command.BACK, 100 );
}
