/*
 * Holds a mutable XML element tree used to build and read stanzas. Attributes sit in one flat
 * Vector as alternating names and values. Children may be XmlElement nodes or other objects such
 * as binary data, and text is a single string. The lookup methods search only direct children, and
 * appendTo serializes the tree recursively, escaping text and attribute values.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class XmlElement {
   private String name;
   /**
    * Created on the first addContent; null means no content, which the finders and appendTo treat
    * as empty.
    */
   public Vector children;
   public String text = null;
   public XmlElement parent;
   /**
    * Even indexes hold names and the next index holds the value; stays null until given or until
    * setAttribute runs.
    */
   private Vector attributes;

   public XmlElement() {
      this("unknown", null, null);
   }

   public XmlElement(XmlElement parent, Vector attributes) {
      this("unknown", parent, attributes);
   }

   /**
    * The given attributes vector is stored by reference, so later setAttribute calls change the
    * caller's vector too.
    */
   public XmlElement(String name, XmlElement parent, Vector attributes) {
      this.parent = parent;
      this.attributes = attributes;
      this.name = name;
   }

   public final void addContent(Object child) {
      if(this.children == null) {
         this.children = new Vector();
      }

      // Children beyond the 400th are dropped without notice.
      if(this.children.size() < 400) {
         this.children.addElement(child);
      }

   }

   public final XmlElement addChild(String childName, String innerText) {
      XmlElement child = new XmlElement(childName, this, null);
      if(innerText != null) {
         child.text = innerText;
      }

      this.addContent(child);
      return child;
   }

   public final XmlElement addChildNs(String childName, String xmlns) {
      XmlElement child;
      (child = this.addChild(childName, null)).setAttribute("xmlns", xmlns);
      return child;
   }

   public final String getText() {
      return this.text == null?"":this.text.toString();
   }

   public final String getAttribute(String attribName) {
      return XmlParser.getAttribute(attribName, this.attributes);
   }

   public final boolean matchesNamespace(String namespace) {
      String tagNamespace;
      // Without an xmlns attribute the result is false for every namespace, null included.
      return (tagNamespace = this.getAttribute("xmlns")) == null?false:tagNamespace.equals(namespace);
   }

   /**
    * Returns the first direct child with this name and an xmlns equal to namespace; a null
    * namespace never matches here, unlike findChildren.
    */
   public final XmlElement findChild(String tagName, String namespace) {
      if(this.children == null) {
         return null;
      } else {
         Enumeration elements = this.children.elements();

         XmlElement child;
         do {
            if(!elements.hasMoreElements()) {
               return null;
            }
         } while(!tagName.equals((child = (XmlElement)elements.nextElement()).name) || !child.matchesNamespace(namespace));

         return child;
      }
   }

   /**
    * A null namespace accepts any child of that name; returns null rather than an empty vector
    * when there are no children at all.
    */
   public final Vector findChildren(String tagName, String namespace) {
      Vector filtered = new Vector();
      if(this.children == null) {
         return null;
      } else {
         Enumeration elements = this.children.elements();

         while(elements.hasMoreElements()) {
            XmlElement child = (XmlElement)elements.nextElement();
            if(tagName.equals(child.name) && (namespace == null || child.matchesNamespace(namespace))) {
               filtered.addElement(child);
            }
         }

         return filtered;
      }
   }

   public final void setAttribute(String attrName, String attrValue) {
      if(this.attributes == null) {
         this.attributes = new Vector();
      }

      // Walks the name slots two at a time. A null value removes the pair, and index i is removed
      // twice because the value shifts down into i after the first removal.
      for(int i = 0; i < this.attributes.size(); i += 2) {
         if(((String)this.attributes.elementAt(i)).equals(attrName)) {
            if(attrValue != null) {
               this.attributes.setElementAt(attrValue, i + 1);
               return;
            }

            this.attributes.removeElementAt(i);
            this.attributes.removeElementAt(i);
            return;
         }
      }

      // A null value for a name that is absent changes nothing; any other new pair goes at the
      // end.
      if(attrValue == null) {
         return;
      }

      this.attributes.addElement(attrName);
      this.attributes.addElement(attrValue);
   }

   public final XmlElement findChildByName(String targetName) {
      if(this.children == null) {
         return null;
      } else {
         Enumeration elements = this.children.elements();

         XmlElement child;
         do {
            if(!elements.hasMoreElements()) {
               return null;
            }
         } while(!(child = (XmlElement)elements.nextElement()).getName().equals(targetName));

         return child;
      }
   }

   public final XmlElement findChildByText(String targetText) {
      if(this.children == null) {
         return null;
      } else {
         Enumeration elements = this.children.elements();

         XmlElement child;
         do {
            if(!elements.hasMoreElements()) {
               return null;
            }
         } while(!targetText.equals((child = (XmlElement)elements.nextElement()).getText()));

         return child;
      }
   }

   /**
    * Returns an empty string when no such child exists, because the exception from dereferencing
    * the null result is caught.
    */
   public final String getChildText(String tagName) {
      try {
         return this.findChildByName(tagName).getText();
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * Escapes the five XML special characters and is used for both attribute values and text.
    */
   private static void escapeText(StringBuffer out, String text) {
      if(text == null) {
         return;
      } else {
         int len = text.length();

         for(int i = 0; i < len; ++i) {
            char ch;
            switch(ch = text.charAt(i)) {
            case '\"':
               out.append("&quot;");
               break;
            case '&':
               out.append("&amp;");
               break;
            case '\'':
               out.append("&apos;");
               break;
            case '<':
               out.append("&lt;");
               break;
            case '>':
               out.append("&gt;");
               break;
            default:
               out.append(ch);
            }
         }

      }
   }

   public final String toString() {
      StringBuffer out = new StringBuffer();
      this.appendTo(out);
      return out.toString();
   }

   public final void appendTo(StringBuffer out) {
      out.append('<');
      out.append(this.getName());
      if(this.attributes != null) {
         for(int i = 0; i < this.attributes.size(); i += 2) {
            String key = (String)this.attributes.elementAt(i);
            String attribValue = (String)this.attributes.elementAt(i + 1);
            out.append(' ').append(key).append("=\"");
            escapeText(out, attribValue);
            out.append('\"');
         }
      }

      // The tag self-closes only when text and children are both null; empty text still gives an
      // open and a close tag.
      if(this.text == null && this.children == null) {
         out.append("/>");
      } else {
         out.append('>');
         // Text is always written before every child, whatever order they were added in.
         escapeText(out, this.text);
         Object value;
         if(this.children != null) {
            Enumeration elements = this.children.elements();

            while(elements.hasMoreElements()) {
               if((value = elements.nextElement()) instanceof XmlElement) {
                  ((XmlElement)value).appendTo(out);
               } else {
                  // binary content is not serialized
                  out.append("[BINVAL]");
               }
            }
         }

         out.append("</");
         out.append(this.getName());
         out.append('>');
      }

   }

   /**
    * Non-final, so a subclass can report another name; appendTo and findChildByName call this
    * method, while findChild and findChildren read the name field directly.
    */
   public String getName() {
      return this.name;
   }
}
