package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextItem extends CompositeItem implements Skippable, TextChangeListener, ToggleListener
{
	public boolean selectable = true;
	private boolean highlighted = false;
	String body;
	private String hint;
	String caption;
	public final int getBackgroundColor()
	{
		return backgroundColor;
	}
	public int getTextColor()
	{
		return 0;
	}

	Vector images;
	boolean editable;
	int maxLength = 50;
	private int layoutWidth;
	int backgroundColor = 0xffffff;
	public void activate() { }
	Vector pendingItems = new Vector ();

	public TextItem (String caption, String body, boolean editable, int layoutWidth)
	{
		this.caption = caption;
		this.body = body;
		this.editable = editable;
		this.layoutWidth = layoutWidth;
		rebuild();
	}

	public TextItem (int layoutWidth)
	{
		this.layoutWidth = layoutWidth;
		this.caption = "";
		this.body = "";
		rebuild();
	}

	final void rebuild()
	{
		items = new Vector();
		SmileParser smileParser = SmileParser.getInstance();
		smileParser.maxWidth = layoutWidth;
		StringBuffer buffer = new StringBuffer();
		if (caption != null)
		{
			// highlighted text is wrapped in markup control characters
			if (highlighted)
			{
				buffer.append ("\u0004");
				buffer.append (ColorUtil.toHex6(0));
				buffer.append ("\u0005");
			}
			buffer.append (this.caption);
			if (highlighted)
			{
				buffer.append ("\u0005");
            }
		}
		buffer.append ("\u0004");
		buffer.append (ColorUtil.toHex6(0));
		buffer.append (body == null ? hint : body);
		SmileParser.getInstance().layoutText (  buffer.toString(), 0xA00000
			, false, true, false, items, this, this.images );
		computeLinks();
	}

	final public void paint (Graphics g, int width, boolean isFocused)
	{
		super.paint (g, width, isFocused);
	}
	
	final public void setBody (String content)
	{
		this.body = content;
		rebuild();
	}

	final public void setHint (String value)
	{
		this.hint = value;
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
			this.body = null;
		}
		else
		{
			this.body = text;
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
		this.images = images;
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
				// non-empty flow
				if (txtflow.size() > 0)
				{
					for (int j = 0; j < txtflow.size(); j++)
					{
						Object o;
						if ((o = txtflow.elementAt (j)) instanceof Integer && (((Integer)o).intValue() & 0xff000000) == 0x09000000)
						{
							// a start tag followed by its closing tag three elements later marks a link
							if (j + 3 < txtflow.size())
							{
								if ((o = txtflow.elementAt (j + 3)) instanceof Integer && (((Integer)o).intValue() & 0xff000000) == 0x0a000000)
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
		return this.selectable ? false : true;
	}

	public final void highlight()
	{
		this.highlighted = true;
		rebuild();
	}
}
