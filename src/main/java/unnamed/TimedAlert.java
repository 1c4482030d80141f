/*
 * Message box that, when run, raises progress one step every 200 ms until it reaches total and
 * then goes back to parent and calls listener.onConfirmed. With a listener it offers yes and no,
 * and without one only close. Any command returns to parent, and only yes calls the listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class TimedAlert
        extends MessageBox
        implements Runnable
{
	public TimedAlert( String title,
							String message,
							InputListener previous,
							Updatable listener )
	{
		super( title, message, previous );
		this.listener = listener;
		if ( listener != null )
		{
			menu.addCommand( acceptCommand );
			menu.addCommand( cancelCommand );
		}
		else
		{
			menu.addCommand( okCommand );
		}
		return;
	}
	
	public final void run()
	{
		try
		{
			// Each step repaints the canvas; with total 25 the wait would be about 5 seconds.
			while ( progress < total )
			{
				progress++;
				GameCanvas.getInstance().repaint();
				Thread.sleep( 200 );
			}
			// commandAction sets total to 0, which keeps this from showing the parent over the
			// listener's screen or firing a second time after the user already answered.
			if ( total > 0 ) GameCanvas.getInstance().setScreen( parent );
			if ( total > 0 ) listener.onConfirmed();
		}
		catch ( Exception e )
		{
            
		}
		return;
	}
	
	public final void commandAction( Command cmd, Displayable disp )
	{
		GameCanvas.getInstance().setScreen( parent );
		// No confirms nothing; either way total becomes 0 so the timed path does not fire as well.
		if ( cmd == acceptCommand ) listener.onConfirmed();
		total = 0;
		return;
	}
	
	/*-----------------
	 * Commands
	 -----------------*/
	public Command okCommand     = new Command( ResourceStrings.close, Command.OK,     1 );
	public Command acceptCommand = new Command( ResourceStrings.yes,   Command.OK,     1 );
	public Command cancelCommand = new Command( ResourceStrings.no,    Command.BACK, 100 );
}
