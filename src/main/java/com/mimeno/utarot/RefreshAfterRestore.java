/*
 * After a copy from another deck, pushes the deck's display flags back into the editor checkboxes,
 * then relabels the base-deck button and rebuilds the fields. The frame box is checked for any
 * frameSize of 0 or more, as in showEditDialog.
 */
package com.mimeno.utarot;

class RefreshAfterRestore implements Runnable {
   final RestoreClick click;

   RefreshAfterRestore(RestoreClick click) {
      this.click = click;
   }

   public void run() {
      this.click.cbFrame.setChecked(this.click.deck.frameSize >= 0.0F);
      this.click.cbShowCardName.setChecked(this.click.deck.showCardName);
      this.click.cbShowSuitName.setChecked(this.click.deck.showSuitName);
      this.click.cbShowFooter.setChecked(this.click.deck.showFooter);
      this.click.cbShowCredits.setChecked(this.click.deck.showCredits);
      this.click.cbShowBackground.setChecked(this.click.deck.showBackground);
      this.click.manager.updateButtonLabel(this.click.act, this.click.slcDeck, this.click.deck);
      this.click.mainCont.removeAllViews();
      this.click.manager.buildFields(this.click.act, this.click.mainCont, this.click.deck, true, true);
   }
}
