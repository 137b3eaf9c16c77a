/*
 * Runs on the UI thread after an import and closes the progress dialog if it is still showing. On
 * success it opens the base-deck picker, which cannot be canceled; on failure it reports through
 * the listener.
 */
package com.mimeno.utarot;

class ImportFinish implements Runnable {
    final ImportTask task;
    final boolean success;
    final Deck deck;
    final String error;

    ImportFinish(ImportTask task, boolean success, Deck deck, String error) {
        this.task = task;
        this.success = success;
        this.deck = deck;
        this.error = error;
    }

    public void run() {
        if (this.task.progress.isShowing()) {
            this.task.progress.dismiss();
        }

        if (this.success) {
            this.task.manager.showDeckPicker(this.task.act, this.deck, true, new OpenEditorAfterImport(this));
        } else if (DeckManager.listener != null) {
            DeckManager.listener.onImportResult(this.success, this.deck, this.error);
        }

    }
}
