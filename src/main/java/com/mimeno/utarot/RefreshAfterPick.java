/*
 * After a base deck is chosen, relabels the button and rebuilds every editor field, because the
 * spinners depend on the parent.
 */
package com.mimeno.utarot;

class RefreshAfterPick implements Runnable {
   final DeckPickClick click;

   RefreshAfterPick(DeckPickClick click) {
      this.click = click;
   }

   public void run() {
      this.click.manager.updateButtonLabel(this.click.act, this.click.slcDeck, this.click.deck);
      this.click.mainCont.removeAllViews();
      this.click.manager.buildFields(this.click.act, this.click.mainCont, this.click.deck, true, true);
   }
}
