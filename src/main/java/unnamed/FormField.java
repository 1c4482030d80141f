package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * One field of a jabber:x:data form and the widget that edits it: a toggle for boolean, an option
 * list for list-single, a text field for the text types; hidden fields get no widget.
 */
public final class FormField {
    public String name;
    public String type;
    public boolean hidden;
    /** The value the form came with. */
    public String code;
    /** The option values, in the order the widget shows them. */
    public Vector options = new Vector();
    public Pane widget;

    public FormField(XmlElement field) {
        name = field.getAttribute("var");
        type = field.getAttribute("type");
        hidden = "hidden".equals(type);
        code = field.getChildText("value");
        if (code == null) {
            code = "";
        }
        String label = field.getAttribute("label");
        if (label == null) {
            label = name;
        }

        if ("boolean".equals(type)) {
            widget = new ToggleItem(label, code.equals("1") || code.equals("true"));
        } else if ("list-single".equals(type)) {
            OptionList list = new OptionList(label);
            if (field.children != null) {
                for (Enumeration e = field.children.elements(); e.hasMoreElements();) {
                    XmlElement option = (XmlElement) e.nextElement();
                    if (option.getName().equals("option")) {
                        String value = option.getChildText("value");
                        String optionLabel = option.getAttribute("label");
                        list.addOption(options.size(), optionLabel == null ? value : optionLabel);
                        if (value.equals(code)) {
                            list.select(options.size());
                        }
                        options.addElement(value);
                    }
                }
            }
            widget = list;
        } else if ("fixed".equals(type)) {
            widget = new TextItem(null, code, false, DeviceUtil.getScreenWidth());
        } else if (!hidden) {
            // text-private fields are shown masked.
            widget = new MultiTapInputField(label, code, "text-private".equals(type) ? TextField.PASSWORD : TextField.ANY, 0);
        }
    }
}
