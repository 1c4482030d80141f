package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FolderPickerScreen
        extends ItemListScreen
        implements CommandListener
{
    public FolderPickerScreen( final PickerItem picker )
    {
        this.picker = picker;
        items = new Vector();

        Enumeration contacts = MainForm.getInstance().getContacts().elements();

        while ( contacts.hasMoreElements() )
        {
            BaseEntry contact = (BaseEntry)contacts.nextElement();
            if ( ! EmailValidator.isValidEmail( contact.jid ) ) continue;

            items.addElement( new SortableEntry( contact ) );
        }
           
        if ( getItemCount() == 0 ) return;
        
        VectorSorter.sortVector( items );

        ListRow header = new ListRow( 3, new Integer( 64 ), " " );
        header.addElement( ResourceStrings.addressPicker );
        
        super.setHeaderItem( header );
        super.addMenuCommand( chooseCommand );
        super.addMenuCommand( backCommand );
        super.setMenuListener( this );
        super.open();
    }

    /*---------------------------
     * methods
     ---------------------------*/
    public final int getItemCount()
    {
       return items.size();
    }

    public final Pane getItem( int i )
    {
        return (Pane)items.elementAt( i );
    }

    public final void selectItem()
    {
        BaseEntry contact   = (BaseEntry)getCurrentItem();
        picker.setText( contact.jid );
        goBack();
    }

    public final void commandAction( final Command cmd, final Displayable disp )
    {
       if ( cmd == backCommand   ) goBack();
       else if ( cmd == chooseCommand ) selectItem();
       
       return;
    }

    public final void onKeyPressed( int keyCode )
    {
       if( keyCode == Canvas.KEY_NUM3 ) goBack();
       else super.onKeyPressed( keyCode );

       return;
    }

	/*---------------------------------------------------------------------------
     * PickerItem - list item showing a title and a subtitle laid out as rich
     * text; the subtitle can be changed while editing.
     ---------------------------------------------------------------------------*/

     public static final class PickerItem extends CompositeItem
        implements Checkable, TextChangeListener, ToggleListener
    {
        public PickerItem(
            String             content,
            String             subTitle,
            boolean            editable,
            int               maxWidth )
        {
            this.text       = content;
            this.subtitle   = subTitle;
            this.editable   = editable;
            this.maxWidth  = maxWidth;

            rebuild();
        }

        public final int  getBackgroundColor() { return 0xFFFFFF; }

        public final int getTextColor() { return 0; }

        public final void activate() {}

        private void rebuild()
        {
           items        = new Vector();

           SmileParser.getInstance().maxWidth = maxWidth;

           StringBuffer buffer = new StringBuffer();

           // "\u0004" is followed by a colour value
           if ( text != null )
           {
              if ( expanded ) // selected mode 
              {

                 buffer.append("\u0004").append(ColorUtil.toHex6(0x0));

                 buffer.append("\u0005");
              }

              buffer.append( text );

              if( expanded)
              {
                  buffer.append("\u0005");
              }
            }

           buffer.append("\u0004").append(ColorUtil.toHex6(0x0));

           buffer.append( (subtitle != null ? subtitle : (fallbackText != null ? fallbackText : "") ));

           SmileParser.getInstance().layoutText( buffer.toString(), 10 * 1024 * 1024, false, true, false, items, this, images);

           findLinks();

       }

       /*--------------------------------------------------------------------
        * Override methods
        --------------------------------------------------------------------*/
       public final void paint( Graphics g, int paintY, boolean asSelected )
       {
           super.paint( g, paintY, asSelected );
       }

       public final void setSubtitle( String subtitle )
       {
           this.subtitle = subtitle;
           rebuild();
           addPendingItems();
       }

       public final void onChanged( boolean given )
       {
           recalcHeight();
           return;
       }

       public final boolean isInteractive()
       {
           return !editable;
       }


       public final void openLink()
       {
           new TextInputForm(
               text,
               subtitle,
               collapseLimit,
               this,
               0 );
       }


       public final void onTextChanged( String newText )
       {
           if ( newText.equals( "" ) ) subtitle = null;
           else subtitle = newText;
           rebuild();
           addPendingItems();
       }

       public final void setText( String newText )
       {
           onTextChanged( newText );
       }

       public final void addBlock(TextFlow block )
       {
           this.items.addElement( block );

           recalcHeight();
       }

       public final void addImage(Image image)
       {
           TextFlow block = new TextFlow();        
           block.activate();
           pendingItems.addElement(block);

           TextFlow imgItem = new TextFlow(new Icon(image));
           imgItem.addTag(0);

           pendingItems.addElement(imgItem);
       }

        private void addPendingItems()
       {
           if( pendingItems == null || pendingItems.size() <=0 ) return;

           for ( Enumeration ei = pendingItems.elements(); ei.hasMoreElements(); )
               {
                 items.addElement( ei.nextElement() );
               }

          recalcHeight();
       }

        // The high byte of an Integer entry holds its type
        private void findLinks()
        {
            linkPositions = new Vector();
            for (int i = 0; i < items.size(); ++i)
            {
                TextFlow block = (TextFlow) items.elementAt(i);
                if (!block.hasHidden)
                {
                    continue;
                }
                for (int j = 0; j < block.size(); ++j)
                {
                    Object entity = block.elementAt(j);
                    if (entity instanceof Integer)
                    {
                        int value = ((Integer) entity).intValue();
                        int type = value & ~0xFFFFFF;
                        if (type == 0x09000000)
                        {
                            if (j + 3 < block.size())
                            {
                                Object text = block.elementAt(j + 3);
                                if (text instanceof Integer)
                                {
                                    int txtValue = ((Integer) text).intValue();
                                    int txtType = txtValue & ~0xFFFFFF;
                                    if (txtType == 0x0A000000)
                                    {
                                        Integer[] position = new Integer[2];
                                        position[0] = new Integer(i);
                                        position[1] = new Integer(j + 1);

                                        linkPositions.addElement(position);
                                    }
                                }
                            }
                            j += 2;
                        }
                    }
                }
            }
        }

        public final String getLinkUrl(int selectedBlock, int selectedLink)
        {
            String url = "";
            if ((selectedBlock != -1) && (selectedLink != -1))
            {
                TextFlow block = (TextFlow) items.elementAt(selectedBlock);
                int startLink = selectedLink;

                for (int i = startLink; i < block.size(); ++i)
                {
                    Object entity = block.elementAt(i);

                    if (entity instanceof Integer)
                    {
                        int value = ((Integer) entity).intValue();
                        int type = value & ~0xFFFFFF;

                        if (type == 0x0A000000)
                        {
                            url = (String) block.elementAt(i + 1);
                            break;
                        }
                    }
                }
            }

            return url;
        }



        public final int[] findLinkPosition(int selectedBlock, int selectedLink, int direction)
        {

            int foundBlock = selectedBlock;
            int foundLink = selectedLink;
            if ((foundBlock == -1) && (foundLink == -1))
            {
                if (!linkPositions.isEmpty())
                {
                    Integer[] position = (Integer[]) linkPositions.elementAt(0);
                    foundBlock = position[0].intValue();
                    foundLink = position[1].intValue();
                }
            }
            else
            {
                if (direction == 1)
                {
                    int i = 0;
                    boolean linkFound = false;
                    while (i < linkPositions.size())
                    {
                        Integer[] position = (Integer[]) linkPositions.elementAt(i);

                        if ((position[0].intValue() == selectedBlock) &&
                            (position[1].intValue() == selectedLink))
                        {
                            if (i < linkPositions.size() - 1)
                            {
                                position = (Integer[]) linkPositions.elementAt(i + 1);
                                foundBlock = position[0].intValue();
                                foundLink = position[1].intValue();
                            }
                            linkFound = true;
                            break;
                        }
                        ++i;
                    }

                    if (!linkFound)
                    {
                        if (!linkPositions.isEmpty())
                        {
                            Integer[] position = (Integer[]) linkPositions.elementAt(0);
                            foundBlock = position[0].intValue();
                            foundLink = position[1].intValue();
                        }
                    }
                }
                else if (direction == 0)
                {
                    for (int i = linkPositions.size() - 1; i >= 0; --i)
                    {
                        Integer[] position = (Integer[]) linkPositions.elementAt(i);

                        if ((position[0].intValue() == selectedBlock) &&
                            (position[1].intValue() == selectedLink))
                        {
                            if (i > 0)
                            {
                                position = (Integer[]) linkPositions.elementAt(i - 1);
                                foundBlock = position[0].intValue();
                                foundLink = position[1].intValue();
                            }
                            break;
                        }
                    }
                }
            }

            int foundOffset = 0;

            if ((foundBlock != -1) && (foundLink != -1))
            {

                int currentOffset = 0;
                int blockIndex = 0;
                while (blockIndex < items.size())
                {
                    TextFlow block =
                            (TextFlow) items.elementAt(blockIndex);

                    if (blockIndex == foundBlock)
                    {
                        foundOffset = currentOffset;
                        break;
                    }

                    currentOffset += block.getHeight();
                    ++blockIndex;
                }
            }

            int[] findResult = new int[3];

            findResult[0] = foundBlock;
            findResult[1] = foundLink;
            findResult[2] = foundOffset;

            return findResult;
        }


        public final TextFlow getBlock( int number ) 
        { 
           return (TextFlow)items.elementAt(number);
        }

        public final void clearSelection()
        {
            for (int i = 0; i < items.size(); ++i)
            {
                TextFlow block = (TextFlow) items.elementAt(i);
                block.setHighlight(-1);
            }
        }

        public final void unlinkBefore(int selectedBlock, int selectedLink)
        {
            boolean completed = false;
            for (int i = selectedBlock; i >= 0; --i)
            {
                TextFlow block = (TextFlow) items.elementAt(i);
                int start =
                        (i == selectedBlock) ? (selectedLink - 1) : (block.size() - 1);

                boolean toggle = false;

                for (int j = start; j >= 0; --j)
                {
                    if (completed)
                    {
                        return;
                    }

                    Object entity = block.elementAt(j);
                    if (entity instanceof Integer)
                    {
                        int value = ((Integer) entity).intValue();
                        int type = value & ~0xFFFFFF;

                        if (type == 0x09000000)
                        {
                            toggle = !toggle;
                        }
                        else if (type == 0x0A000000)
                        {
                            completed = true;
                        }
                    }

                    if (toggle)
                    {
                        block.setHighlight(j);
                    }
                }
            }
        }

        public final boolean isTrue()
        {
            return !selectable;
        }

        public final void setExpanded( boolean isSelected )
        {
            this.expanded = isSelected;
            rebuild();
        }

        public final void setFallbackText(String fallbackText)
        {
            this.fallbackText = fallbackText;
            rebuild();
        }

        public final void setImages(Vector images) 
        {
            this.images = images;
            rebuild();
            addPendingItems();
        }

        /*--------------------------------------------
         * Fields
         --------------------------------------------*/
        public  boolean selectable = true;
        public int     collapseLimit = 50;
        private String text;
        public String subtitle;
        private String fallbackText; //show text when subTitle is null
        private boolean editable;
        private int maxWidth;
        private boolean expanded = false;
        private Vector images;

        private Vector pendingItems = new Vector(); 
        private Vector linkPositions;

    }


    /*----------------
     * Fields
     ----------------*/
    public Vector items;
    private Command backCommand  = new Command ( ResourceStrings.back, Command.BACK, 100);
    private Command chooseCommand = new Command( ResourceStrings.choose, Command.SCREEN,  1 );
    private PickerItem picker;
}
