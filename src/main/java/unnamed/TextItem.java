package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextItem extends CompositeItem implements Skippable, TextChangeListener, ToggleListener
{
	public boolean open = true;
	private boolean highlighted = false;
	String label;
	private String altLabel;
	String text;
	public final int getBackgroundColor()
	{
		return backgroundColor;
	}
	public int getTextColor()
	{
		return 0;
	}

	Vector listeners;
	boolean wrap;
	int maxWidth = 50;
	private int style;
	int backgroundColor = 0xffffff;
	public void show() { }
	Vector pendingItems = new Vector ();

	public TextItem (String text, String label, boolean keepNewlines, int style)
	{
		this.text = text;
		this.label = label;
		this.wrap = keepNewlines;
		this.style = style;
		rebuild();
	}

	public TextItem (int style)
	{
		this.style = style;
		this.text = "";
		this.label = "";
		rebuild();
	}

	final void rebuild()
	{
		items = new Vector();
		SmileParser smileParser = SmileParser.getInstance();
		smileParser.maxWidth = style;
		StringBuffer buffer = new StringBuffer();
		if (text != null)
		{
			// highlighted text is wrapped in markup control characters
			if (highlighted)
			{
				buffer.append ("\u0004");
				buffer.append (ColorUtil.toHex6(0));
				buffer.append ("\u0005");
			}
			buffer.append (this.text);
			if (highlighted)
			{
				buffer.append ("\u0005");
            }
		}
		buffer.append ("\u0004");
		buffer.append (ColorUtil.toHex6(0));
		buffer.append (label == null ? altLabel : label);
		SmileParser.getInstance().layoutText (  buffer.toString(), 0xA00000
			, false, true, false, items, this, this.listeners );
		computeLinks();
	}

	final public void paint (Graphics g, int width, boolean isFocused)
	{
		super.paint (g, width, isFocused);
	}
	
	final public void setBody (String content)
	{
		this.label = content;
		rebuild();
	}

	final public void setAltLabel (String value)
	{
		this.altLabel = value;
		rebuild();
	}

	final public void onChanged (boolean isFocused)
	{
		recalcHeight();
	}

	public final void onTextChanged (String text)
	{
		if (text.equals (""))
		{
			this.label = null;
		}
		else
		{
			this.label = text;
		}
		rebuild();
	}

	public final void addItem (TextFlow item)
	{
		items.addElement (item);
		recalcHeight();
	}

	/** Queues an inline image line; refresh(Vector) appends the queued lines after the text. */
	public final void addImage (Image image)
	{
		TextFlow imageFlow = new TextFlow();
		imageFlow.addElement (new ImageListItem (image, null));
		pendingItems.addElement (imageFlow);
	}

	/** Lays the text out again with the given inline images, then appends the queued image lines. */
	public final void refresh (Vector images)
	{
		this.listeners = images;
		rebuild();
		flushPending();
	}

	final void flushPending()
	{
		if (this.pendingItems != null && this.pendingItems.size() > 0)
		{
			Enumeration enumer = this.pendingItems.elements();
			while (enumer.hasMoreElements())
			{
				Object o = enumer.nextElement();
				items.addElement (o);
			}
			recalcHeight();
		}
	}

	Vector linkPositions;


	private void computeLinks()
	{
		this.linkPositions = new Vector();
		for (int i = 0; i < items.size(); i++)
		{
			TextFlow txtflow = (TextFlow) items.elementAt (i);
			if (txtflow.hasHidden)
			{
				// flow with a hidden link target
				Vector adds = txtflow;
				// non-empty flow
				if (adds.size() > 0)
				{
					for (int j = 0; j < adds.size(); j++)
					{
						Object o;
						if ((o = adds.elementAt (j)) instanceof Integer && (((Integer)o).intValue() & 0xff000000) == 0x09000000)
						{
							// a start tag followed by its closing tag three elements later marks a link
							if (j + 3 < adds.size())
							{
								if ((o = adds.elementAt (j + 3)) instanceof Integer && (((Integer)o).intValue() & 0xff000000) == 0x0a000000)
								{
									linkPositions.addElement (new Integer[] { new Integer (i), new Integer (j + 1) });
								}
							}
							
							j += 2;
						}
					}
				}
			}
		}
	}
	public final boolean isSkippable()
	{
		return this.open ? false : true;
	}

	public final void highlight()
	{
		this.highlighted = true;
		rebuild();
	}
}
