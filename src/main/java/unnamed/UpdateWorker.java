/*
 * Rebuilds the owner MainForm's grouped contact list on a background thread. requestRun counts
 * requests and starts a thread if none is running. run repeats passes until no request came in
 * during a pass; each pass regroups contacts, flattens the groups into a new item list, restores
 * the cursor and repaints. pendingItem lets a caller pick the item to keep selected on the next
 * pass; otherwise the current item is used.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

final class UpdateWorker implements Runnable {
   private Thread worker;
   /**
    * Requests still to be served; several requests during one pass lead to a single further pass.
    */
   private int pendingRuns;
   Object pendingItem;
   private final MainForm owner;

   UpdateWorker(MainForm owner) {
      this.owner = owner;
      this.pendingRuns = 0;
   }

   /**
    * Synchronized so the counter and the thread check pair with the closing block of run, which
    * holds the same lock.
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
         while(this.pendingRuns > 0) {
            // Cleared before the pass starts, so requests that arrive during it trigger one more
            // pass.
            this.pendingRuns = 0;
            // Sampled so the cursor is restored only if the generation stays the same for the
            // whole pass; e.g. if it goes from 5 to 6, the old item is not reselected.
            int generation = MainForm.getGeneration(this.owner);
            Object item = this.pendingItem == null?this.owner.getCurrentItem():this.pendingItem;
            this.pendingItem = null;
            Vector staged = new Vector(MainForm.getItems(this.owner).size());
            // Groups are emptied before they are refilled, so each contact is added exactly once
            // per pass.
            this.owner.groups.reset();
            // The contact list's monitor is held for the whole walk, so other code that locks it
            // waits until regrouping ends.
            synchronized(MainForm.getContactItems(this.owner)) {
               // When showGroups is off, contacts whose group type is 3 go into group 2.
               // Otherwise they stay in their own group.
               GroupItem offline = MainForm.getSettings(this.owner).showGroups?null:this.owner.groups.findByType(2);
               Enumeration enumeration = MainForm.getContactItems(this.owner).elements();

               while(true) {
                  if(!enumeration.hasMoreElements()) {
                     break;
                  }

                  BaseEntry contact = (BaseEntry)enumeration.nextElement();
                  GroupItem group;
                  if((group = contact.group).type == 3 && offline != null) {
                     offline.addItem(contact, MainForm.getSortKey(this.owner));
                  } else {
                     group.addItem(contact, MainForm.getSortKey(this.owner));
                  }
               }
            }

            GroupItem msgGroup = this.owner.groups.findByType(1);
            // The message group shows when showOffline is set, onlineCount exceeds 1, or it has items.
            msgGroup.enabled = MainForm.getSettings(this.owner).showOffline || msgGroup.onlineCount > 1 || msgGroup.totalSize > 0;
            GroupItem requestGroup = this.owner.groups.findByType(6);
            // The type 6 group is shown only when it is not empty.
            requestGroup.enabled = requestGroup.totalSize > 0;

            // Groups are flattened into staged in index order, and the whole list is swapped in at
            // once below, so no half-built list is installed.
            for(int i = 0; i < this.owner.groups.getGroupCount(); ++i) {
               this.owner.groups.collectGroup(staged, i, MainForm.getSortKey(this.owner));
            }

            MainForm.setItems(this.owner, staged);
            StringBuffer status = new StringBuffer();
            status.append(ResourceStrings.contactsTitle).append(" (").append(this.owner.groups.getTotalOnline()).append("/").append(this.owner.groups.getTotalCount()).append(")");
            // A negative selection is reset before the cursor is restored.
            if(MainForm.getSelectionIndex(this.owner) < 0) {
               MainForm.resetSelection(this.owner);
            }

            int index;
            // The item is looked up in the new list; if it is gone, the cursor is left where it
            // is.
            if(generation == MainForm.getGeneration(this.owner) && item != null && (index = MainForm.getItems(this.owner).indexOf(item)) >= 0) {
               this.owner.setCursor(index);
            }

            this.owner.showToast(MainForm.getStatusLine(this.owner));
            ItemListScreen.repaintScreen();
         }
      } catch (Exception e) {
      }

      // Any exception ends the loop silently. Clearing this lets the next request start a new
      // thread; a request made after the loop's last check starts one here.
      synchronized(this) {
         this.worker = null;
         if(this.pendingRuns > 0) {
            this.requestRun();
         }
      }
   }
}
