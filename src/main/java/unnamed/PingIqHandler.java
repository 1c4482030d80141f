/*
 * Handles XMPP ping traffic on IQ stanzas, returning 1 when the stanza is consumed and 0 to leave
 * it to other handlers. A get that carries an urn:xmpp:ping child is answered to its sender with
 * the same id. A result or error whose id is "ping" clears the connection's outstanding-ping flag.
 */
package unnamed;

public final class PingIqHandler implements StanzaHandler {
   public final int handleStanza(XmlElement tag) {
      if(!(tag instanceof IqStanza)) {
         return 0;
      } else {
         String from = tag.getAttribute("from");
         String id = tag.getAttribute("id");
         String kind;
         if(!(kind = tag.getAttribute("type")).equals("result") && !kind.equals("error")) {
            if(kind.equals("get")) {
               if(tag.findChild("ping", "urn:xmpp:ping") == null) {
                  return 0;
               } else {
                  IqStanza reply = new IqStanza(from, 2, tag.getAttribute("id"));
                  MainForm.getInstance().connection.send(reply);
                  return 1;
               }
            } else {
               return 0;
            }
         } else if(!id.equals("ping")) {
            return 0;
         } else {
            MainForm.getInstance().connection.pingOutstanding = false;
            return 1;
         }
      }
   }
}
