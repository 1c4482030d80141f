/*
 * Shows traffic counters from the TrafficStats singleton as centred text rows: a heading, a
 * session block and a totals block. buildItems fills the items vector, and getItemCount and
 * getItem serve those rows to ItemListScreen. The reset command clears some counters and rebuilds
 * the rows, so the new values show at once. The cancel command returns to previousScreen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class DetailsScreen extends ItemListScreen implements CommandListener {
	private Vector items = new Vector();
	private Command resetCommand=new Command(ResourceStrings.reset,Command.BACK,100),
	cancelCommand=new Command(ResourceStrings.cancel,Command.OK,2);
	
	public DetailsScreen() {
		open();
		setWrapAround(false);
		buildItems();
		
		addMenuCommand(resetCommand);
		addMenuCommand(cancelCommand);
		
		setMenuListener(this);
	}
	
	private void buildItems() {
		// A new vector each time keeps a rebuild after reset from adding rows twice.
		items=new Vector();
		
		setHeaderItem(new ListRow(3,new Integer(0x52),ResourceStrings.statistics));
		
		final TrafficStats stats=TrafficStats.getInstance();
		
		final TextFlow totalHeading=new TextFlow();
		totalHeading.addBoldToggle();	
		totalHeading.addElement(ResourceStrings.statistics);		
		
		final CompositeItem totalHeadingItem;
		((TextItem)(totalHeadingItem=new TextItem(null,"",false,getContentWidth()))).addItem(totalHeading);
		totalHeadingItem.centered=true;

		final TextFlow details=new TextFlow();
		details.addBoldToggle();	
		details.addElement(ResourceStrings.sessionPrefix);
				
		final CompositeItem detailsHeading;
		((TextItem)(detailsHeading=new TextItem(null,"",false,getContentWidth()))).addItem(details);		
		
		detailsHeading.centered=true;
		
		final String newline="\n";		
		final StringBuffer sb=new StringBuffer();
		// Each block reads as sent then received, one per line, through formatSize; for example,
		// 2048 bytes gives 2 and the kilobytes label.
		sb.append(new StringBuffer().append(ResourceStrings.sentLabel).append(" ").toString()).
		append(StringUtils.formatSize(stats.sentSession)).append(newline).
		append(new StringBuffer().append(ResourceStrings.receivedLabel).append(" ").toString()).
		append(StringUtils.formatSize(stats.receivedSession)).append(newline);

		final CompositeItem statsFirst;
		(statsFirst=new TextItem(null,sb.toString(),false,getContentWidth())).centered=true;
		
		final TextFlow subHeading=new TextFlow();		
		subHeading.addBoldToggle();
		subHeading.addElement(ResourceStrings.totalLabel);
		
		final CompositeItem subHeadingItem;
		((TextItem)(subHeadingItem=new TextItem(null,"",false,getContentWidth()))).addItem(subHeading); 
		
		subHeadingItem.centered=true;
		
		// The session text was already copied by toString, so the buffer can be cleared and reused
		// for the totals.
		sb.setLength(0);
		
		sb.append(new StringBuffer().append(ResourceStrings.sentLabel).append(" ").toString()).
		append(StringUtils.formatSize(stats.sentTotal)).append(newline).
        append(new StringBuffer().append(ResourceStrings.receivedLabel).append(" ").toString()).
		append(StringUtils.formatSize(stats.receivedTotal)).append(newline);
		

		final CompositeItem statsSecond;
		(statsSecond=new TextItem(null,sb.toString(),false,getContentWidth())).centered=true;
		
		// The order of addition is the order shown on screen.
		items.addElement(totalHeadingItem);
		items.addElement(detailsHeading);
		items.addElement(statsFirst);
		items.addElement(subHeadingItem);
		items.addElement(statsSecond);
	}
	
    public final void commandAction(Command c, Displayable s) {
    	if (c==resetCommand) {
    		TrafficStats stats=TrafficStats.getInstance();
    		
    		// Only these four counters are cleared; sentSession and receivedSession keep their
    		// values, so the session block looks the same after reset.
    		stats.sentTotal=0;
    		stats.receivedTotal=0;
    		stats.compressedSent=0;
			stats.receivedPackets=0;
    		
			// Rebuilding reads the counters again, so the totals block shows zero.
			buildItems();			
    		
    		return;
    	}
    	
    	if (c==cancelCommand) {    		
    		GameCanvas.getInstance().setScreen(previousScreen);
    		return;
    	}    	
    }	

	protected final int getItemCount() {
		return items.size();
	}

	protected final Pane getItem(int i) {
		return (Pane)items.elementAt(i);
	}

	public final void paintBackground(Graphics g, int width, int height) {
		// Fills the whole area with whatever colour the Graphics object currently holds.
		g.fillRect(0,0,width,height);
	}
}
