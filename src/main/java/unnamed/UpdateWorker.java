package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Rebuilds the grouped contact list on a background thread. Requests are merged, so several calls
 * during one pass cause only one more pass.
 */
final class UpdateWorker implements Runnable {
   private Thread worker;
   private int pendingRuns;
   Object pendingItem;
   private final AppController owner;

   private UpdateWorker(AppController owner, byte unused) {
      this.owner = owner;
      this.pendingRuns = 0;
   }

   /**
    * A second thread is started only while none is running.
    */
   public final synchronized void requestRun() {
      ++this.pendingRuns;
      if(this.worker == null) {
         this.worker = new Thread(this);
         this.worker.start();
      }

   }

   public final void run() {
      try {
         // The counter is zeroed at the start of each pass, so a request made during the pass
         // triggers another one.
         while(this.pendingRuns > 0) {
            this.pendingRuns = 0;
            // The cursor is restored only if the generation is unchanged when the pass ends.
            int generation = AppController.getGeneration(this.owner);
            // A pending item takes priority over the current one and is used for one pass only.
            Object item = this.pendingItem == null?((BaseScreen)this.owner).getCurrentItem():this.pendingItem;
            this.pendingItem = null;
            Vector staged = new Vector(AppController.getItems(this.owner).size());
            this.owner.groups.prepare();
            synchronized(AppController.getContactItems(this.owner)) {
               // When hideEmptyGroups is off, contacts whose group type is 3 go into group 2.
               // Otherwise they stay in their own group.
               Group offline = AppController.getSettings(this.owner).hideEmptyGroups?null:this.owner.groups.getGroup(2);
               Enumeration enumeration = AppController.getContactItems(this.owner).elements();

               while(true) {
                  if(!enumeration.hasMoreElements()) {
                     break;
                  }

                  ContactItem contact = (ContactItem)enumeration.nextElement();
                  Group group;
                  if((group = contact.group).type == 3 && offline != null) {
                     offline.addItem(contact, AppController.getSortKey(this.owner));
                  } else {
                     group.addItem(contact, AppController.getSortKey(this.owner));
                  }
               }
            }

            Group msgGroup = this.owner.groups.getGroup(1);
            // The message group shows when showAll is set, lowCount exceeds 1, or it has items.
            msgGroup.enabled = AppController.getSettings(this.owner).showAll || msgGroup.lowCount > 1 || msgGroup.totalSize > 0;
            Group requestGroup = this.owner.groups.getGroup(6);
            requestGroup.enabled = requestGroup.totalSize > 0;

            // Groups go into a new Vector in index order, which then replaces the item list in one
            // step.
            for(int i = 0; i < this.owner.groups.getGroupCount(); ++i) {
               this.owner.groups.addGroupItems(staged, i, AppController.getSortKey(this.owner));
            }

            AppController.setItems(this.owner, staged);
            StringBuffer status = new StringBuffer();
            status.append(UiText.contactsTitle).append(" (").append(this.owner.groups.getShownCount()).append("/").append(this.owner.groups.getTotalCount()).append(")");
            if(AppController.getSelectionIndex(this.owner) < 0) {
               AppController.resetSelection(this.owner);
            }

            int index;
            if(generation == AppController.getCurrentGeneration(this.owner) && item != null && (index = AppController.getItems(this.owner).indexOf(item)) >= 0) {
               ((BaseScreen)this.owner).setCursor(index);
            }

            ((BaseScreen)this.owner).showToast(AppController.getStatusLine(this.owner));
            BaseScreen.repaintScreen();
         }
      } catch (Exception e) {
      }

      // Any exception ends the loop silently. Clearing this lets the next request start a new
      // thread.
      this.worker = null;
   }

   UpdateWorker(AppController owner) {
      this(owner, (byte)0);
   }
}
