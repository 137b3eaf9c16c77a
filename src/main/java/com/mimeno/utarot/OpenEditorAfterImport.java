/*
 * After the base-deck pick, opens the editor, which cannot be canceled; AddImportedDeck adds the
 * deck when it closes.
 */
package com.mimeno.utarot;

class OpenEditorAfterImport implements Runnable {
   final ImportFinish finish;

   OpenEditorAfterImport(ImportFinish finish) {
      this.finish = finish;
   }

   public void run() {
      this.finish.task.manager.showEditDialog(this.finish.task.act, this.finish.deck, true, new AddImportedDeck(this));
   }
}
