/*
 * Runs when the editor opened after an import is dismissed, and passes the imported deck to the
 * manager's addDeck.
 */
package com.mimeno.utarot;

class AddImportedDeck implements Runnable {
   final OpenEditorAfterImport opener;

   AddImportedDeck(OpenEditorAfterImport opener) {
      this.opener = opener;
   }

   public void run() {
      this.opener.finish.task.manager.addDeck(this.opener.finish.deck);
   }
}
