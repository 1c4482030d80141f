/*
 * Pulls a latitude and longitude pair out of an XML payload by feeding its bytes to an
 * event-driven XmlParser with this object as listener. startTag sets state when a location element
 * opens and reads both attributes from a coordinates element inside one; endTag clears state when
 * location closes. The two result fields are not cleared at the start of a call.
 */
package unnamed;

import java.util.Vector;

public final class LocationParser implements XmlListener {
   private int state;
   private String latitude;
   private String longitude;

   public final String[] parseLocation(String payload) {
      this.state = 0;
      XmlParser parser = new XmlParser(this);
      String encoded = StringUtils.toUtf8String(payload);
      // Each char is cut to its low byte, which keeps it unchanged for chars up to 255.
      byte[] bytes = new byte[encoded.length()];

      for(int i = 0; i < bytes.length; ++i) {
         bytes[i] = (byte)encoded.charAt(i);
      }

      try {
         parser.parse(bytes, bytes.length);
         parser.flush();
      } catch (Exception e) {
      }

      // An absent value becomes an empty string; parse exceptions are swallowed, so values read
      // before a failure are still returned.
      String[] result = new String[]{this.latitude != null?this.latitude:"", this.longitude != null?this.longitude:""};
      return result;
   }

   public final boolean startTag(String name, Vector attributes) {
      if(name.equals("location")) {
         this.state = 1;
      } else if(name.equals("coordinates") && this.state == 1) {
         this.latitude = XmlParser.getAttribute("latitude", attributes);
         this.longitude = XmlParser.getAttribute("longitude", attributes);
      }

      return false;
   }

   public final void endTag(String name) {
      if(name.equals("location")) {
         this.state = 0;
      }

   }

   public final void text(String text) {
   }

   public final void binaryData(byte[] data) {
   }
}
