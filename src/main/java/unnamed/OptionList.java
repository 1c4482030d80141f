/*
 * A text field that acts as a drop-down list. addOption stores label and value pairs in two
 * parallel vectors, and the field text shows the selected label. activate opens a popup of
 * commands whose priority carries each value, and onCommand selects the chosen value and notifies
 * itemListener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ItemStateListener;

public final class OptionList extends LabeledTextField implements CommandHandler {
    /**
     * Stays -1 until select finds a match; while it is negative, each addOption selects the option
     * it adds.
     */
    public int selectedValue = -1;
    private Vector labels = new Vector();
    private Vector values = new Vector();
    private int translateY;
    public ItemStateListener itemListener;

    public  OptionList(String label) {
        super(label, null, 0);
    }

    public final void addOption(int value, String label) {
        labels.addElement(label);
        values.addElement(new Integer(value));
        if(selectedValue < 0) select(value); //Выбираем первое по-умолчанию.
    }

    /**
     * An unknown value leaves the selection and text unchanged; with duplicate values, the first
     * matching label wins.
     */
    public final void select(int value) {
        for(int i = 0; i < values.size(); i++) {
            if(((Integer) values.elementAt(i)).intValue() == value) {
                selectedValue = value;
                setText((String) labels.elementAt(i));
                break;
            }
        }
    }


    /**
     * Переопределяем метод пайнта. Делаем стрелочку.
     */
    public final void paint(Graphics g, int currentLine, boolean selected) {
        int w = g.getClipWidth();
        Icon ci = Icons.getInstance();
        // Draws an icon frame in the rightmost tile and narrows the clip so the text paint stays
        // to the left of it.
        ci.drawFrame(g, 35, w - ci.tileWidth, getHeight() - ci.tileHeight);
        g.clipRect(0, 0, w - ci.tileWidth, getHeight());
        // The offset is saved here so activate() can open the popup above the field's bottom edge, which
        // means the popup position is only right after at least one paint.
        translateY = g.getTranslateY();
        super.paint(g, currentLine, selected);
    }

    public final void activate() {
        int i;
        Vector commands = new Vector();
        int selected = 0;
        for(i = 0; i < values.size(); i++) {
            int value = ((Integer) values.elementAt(i)).intValue();
            String s = (String) labels.elementAt(i);
            // The option's value travels as the command priority, which onCommand reads back.
            commands.addElement(new Command(s, Command.ITEM, value));
            if(value == selectedValue) selected = i;
        }

        ((ItemListScreen) GameCanvas.getInstance().getScreen()).showPopup(commands, selected, 8,
            translateY + getHeight(),
            this,   //Хендлер команд
            3,
            Graphics.BOTTOM);
    }

    public final void onCommand(Command cmd) {
        select(cmd.getPriority());
        if(itemListener != null) itemListener.itemStateChanged(null);
    }
}
