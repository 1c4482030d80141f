/*
 * Draws a field as a coloured label with a bordered value box below it; with PASSWORD set, each
 * character shows as an asterisk. When the field is editable, activate opens a TextInputForm with
 * this field as the listener for changes. onTextChanged stores the new text and passes its length
 * to the ValueListener, if one is set. Read-only fields report themselves as skippable.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class LabeledTextField implements Skippable, TextChangeListener, MenuItem {
    protected int fieldHeight;
    protected int flags;
    protected String label;
    public String hint="";
    private String text;
    protected boolean editable;
    protected boolean valid;
    protected int maxChars=50;
    protected boolean masked;
    protected ValueListener listener;
    protected ItemListScreen owner;

	public LabeledTextField(String label_, String text_, int flags_) {
		setText(text_);
		
		// The stored label always ends in a colon, both when painted and as the input form's
		// title.
		label=new StringBuffer().append(label_).append(':').toString();
		flags=flags_;
		// Without UNEDITABLE the field is editable, and activate only opens the input form then.
		editable=((flags&TextField.UNEDITABLE)==0);
		masked=((flags&TextField.PASSWORD)!=0);
		
		// Room for two small-font lines, label and value, plus 3 pixels: a 12-pixel font gives 27.
		this.fieldHeight=(FontCache.getSmallPlainFont().getHeight()<<1)+3;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String s) {
		// Null becomes the empty string, so paint can call text.length() safely.
		if (s==null) text="";
		else text=s;
	}

	public void paint(Graphics g, int w, boolean selected) {
		final int width=g.getClipWidth();
		Font font=FontCache.getSmallPlainFont();
		g.setFont(font);
		g.setColor(0xA00000);
		g.drawString(label,2,1,0);
		// Moves the origin below the label, so the value box is drawn from y = 0.
		g.translate(0,font.getHeight()+1);
		
		final int height=font.getHeight();
		final int printWidth=width-2;
		
		if (editable) {
			g.setColor(0xFFFFFF);
			g.fillRect(0,0,printWidth,height-1);
		}
		
		g.setColor(0x888888);
		g.drawRect(0,0,printWidth,height-1);		
		
		// The clip keeps long text inside the box, 2 pixels short of its right edge.
		g.clipRect(0,0,printWidth-2,height);
		g.setColor(0);
				
		// The hint shows only while the text is empty.
		if (text.length()==0) {
			g.drawString(hint,2,0,0);
		}
		else {
			if (masked) {			
				for (int i=0; i<text.length(); i++) {
					final int padX=2;
					// Asterisks are spaced by the font's width for '*': at 5 pixels they fall at x
					// = 2, 7, 12.
					g.drawChar('*',padX+i*font.charWidth('*'),0,0);
				}				
			}
			else g.drawString(text,2,0,0);
		}
	}

	public final int getTextColor() {
		return 0;
	}
	
	public final int getBackgroundColor() {
		return 0xffffff;
	}	
	
	public final int getHeight() {
		return fieldHeight;
	}

	public final int getWidth() {
		return 0;
	}
	
	public void activate() {
		if (editable) {
			new TextInputForm(label,text,maxChars,this,flags);
		}
	}
	
	public void onTextChanged(String s) {
		text=s;
		
		// The listener gets the new text's length, not the text.
		if (listener!=null) listener.onStateChanged(s.length());
	}

	public final void setReadOnly(boolean readOnly) {
		editable=!readOnly;
	}
	
	public final void setOwner(ItemListScreen newOwner) {
		owner=newOwner;
	}

	public final boolean isSkippable() {
		// A read-only field can be skipped, so a list can move past it.
		return !editable;
	}

	public final void setListener(ValueListener listener_) {
		listener=listener_;
	}

	public final boolean isValid() {
		return valid;
	}
}
