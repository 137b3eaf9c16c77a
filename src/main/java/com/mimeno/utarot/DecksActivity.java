/*
 * Shows the deck store's decks as a list where the user can select, download, update, import,
 * edit, delete and reorder them. The nested adapter maps each list position to the deck at that
 * order index. It wires each row's buttons by the deck's state: loaded, downloading or not loaded.
 * It loads preview thumbnails on a task runner and sets one only if the row still shows the same
 * position. The activity sets itself as the static DeckManager listener in onResume and clears it
 * in onPause, so download, import and edit callbacks reach it only while it is in the foreground.
 * The context menu acts on selectedDeck, which the row's context button sets just before opening
 * the menu.
 */
package com.mimeno.utarot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import app.storage.RemoteFile;
import app.ui.R;
import app.ui.TaskRunner;
import util.AppLog;
import app.util.FileChooser;

@SuppressLint("InflateParams")
public class DecksActivity extends BaseActivity implements DeckManager.DeckListener
{
	private ListView deckList;
	private DeckListAdapter deckAdapter;
	/**
	 * Read from the launching intent's extra in onCreate. In choose mode, tapping a loaded deck
	 * returns a result, and the context and update buttons are hidden.
	 */
	private boolean chooseMode;
	/**
	 * Kept so that a new download error toast cancels the one still showing.
	 */
	private Toast toast = null;
	/**
	 * The deck whose context menu is open. The manager keeps its own selected deck separately.
	 */
	private Deck selectedDeck = null;
	/**
	 * True from opening the deck editor until onDeckEdited or onDownloadFinished clears it. While
	 * true, the context button does nothing and a second editor cannot open.
	 */
	private boolean editorOpen = false;
	/**
	 * Request code for the system folder picker, matched again in onActivityResult.
	 */
	static int requestCodeOpenTree = 11;

	/**
	 * The row count comes from the manager's visible decks, and each position maps to
	 * manager.getDeckByOrder. Listeners are reassigned on every bind because row views are
	 * recycled between decks.
	 */
	public static class DeckListAdapter extends BaseAdapter
	{
		TaskRunner imageLoader;
		DecksActivity activity;
		DeckManager manager;
		/**
		 * The row currently painted as selected, so that a new selection can repaint it without
		 * rebinding the whole list.
		 */
		private View highlightedRow;
		private boolean chooseMode;

		public DeckListAdapter(DecksActivity activity, boolean chooseMode)
		{
			this.activity = activity;
			this.imageLoader = UApp.instance.getTaskRunner();
			this.manager = UApp.instance.deckStore;
			this.chooseMode = chooseMode;
		}

		static class ViewHolder
		{
			TextView nameView;
			TextView infoView;
			ImageView thumbnail;
			Deck deck;
			/**
			 * Volatile because the thumbnail loader thread reads it to find out whether the row
			 * has been recycled.
			 */
			volatile int position;
		}

		/**
		 * Scans only the child views currently attached to the list and matches decks by
		 * reference. A deck that is off screen is skipped and gets bound later through getView.
		 */
		public void refreshRow(ListView list, Deck deck)
		{
			int itemCnt = list.getChildCount();
			for( int i = 0; i < itemCnt; ++i )
			{
				View v = list.getChildAt(i);
				Object holder = v.getTag();
				if( holder == null || !(holder instanceof ViewHolder) )
					continue;
				ViewHolder h = (ViewHolder)holder;
				if( h.deck == deck )
				{
					bindRow(h, v, deck);
					return;
				}
			}
		}

		/**
		 * The selected deck gets the tint drawable. Otherwise an unloaded deck gets dark grey and
		 * a loaded one black. If this view loses the selection it also stops being highlightedRow,
		 * so a recycled view is not repainted for a stale deck.
		 */
		void highlightRow(View view, Deck deck)
		{
			if( deck == manager.getSelectedDeck() )
			{
				view.setBackgroundResource(R.drawable.card_back_tint);
				highlightedRow = view;
			}
			else
			{
				if( !deck.loaded )
					view.setBackgroundColor(0xFF181818);
				else
					view.setBackgroundColor(Color.BLACK);
				if( highlightedRow == view )
					highlightedRow = null;
			}
		}
		
		void bindRow(final ViewHolder holder, final View view, final Deck deck)
		{
			final ProgressBar progress;
			final View cancelButton;
			final Deck.DownloadState download = deck.download;
			// A non-null download means a download for this deck is in progress; the row shows
			// progress and a cancel button instead of the load button.
			final boolean loading = download != null;

			highlightRow(view, deck);
			
			holder.nameView.setText(deck.deckName);
			
			// With an empty approxSize the info text is empty. Otherwise the size is followed by a
			// space and the label string.
			String info = TextUtils.isEmpty(deck.approxSize) ? ""
				: deck.approxSize + " " + activity.getString(R.string.deck_info_label);
			holder.infoView.setText(info);
			
			View loadButton = view.findViewById(R.id.load_deck);
			View cardsButton = view.findViewById(R.id.cards_btn);
			final View updateButton = view.findViewById(R.id.update_deck_btn);
			View contextButton = view.findViewById(R.id.context_btn);
			progress = view.findViewById(R.id.progress_bar);
			final View redCross = view.findViewById(R.id.not_available);
			view.findViewById(R.id.info).setVisibility(deck.loaded ? View.GONE : View.VISIBLE);

			progress.setVisibility(loading ? View.VISIBLE : View.GONE);
			cardsButton.setVisibility(deck.loaded ? View.VISIBLE : View.GONE);
			contextButton.setVisibility(deck.loaded && !chooseMode ? View.VISIBLE : View.GONE);

			if( deck.loaded )
			{
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Tapping the deck that is already selected skips the select, log and
						// repaint steps. In choose mode it still returns the result.
						Deck prev = manager.getSelectedDeck();
						if( deck != prev )
						{
							manager.selectDeck(deck);
							UApp.instance.logEvent("sel_deck",
								String.valueOf(deck.deckId));
							// The manager now reports a different selection, so repainting the old
							// row gives it the unselected background.
							if( prev != null && highlightedRow != null )
								highlightRow(highlightedRow, prev);
							highlightRow(view, deck);
						}
						if( chooseMode )
						{
							Intent intent = new Intent();
							intent.putExtra("com.mimeno.utarot.deck_changed", true);
							activity.setResult(Activity.RESULT_OK, intent);
							activity.finish();
						}
					}
				});
				cardsButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(activity, CardsActivity.class);
						intent.putExtra(CardActivity.EXTRA_DECK, deck.deckId);
						activity.startActivity(intent);
					}
				});
				if( !chooseMode )
				{
					contextButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							if( !activity.editorOpen )
							{
								// Must be set before the menu opens, since onCreateContextMenu and
								// onContextItemSelected read it. Registering only for this call
								// lets a plain button open the menu. editorOpen blocks the menu
								// while the deck editor is open.
								activity.selectedDeck = deck;
								activity.registerForContextMenu(view);
								activity.openContextMenu(view);
								activity.unregisterForContextMenu(view);
							}
						}
					});
				}

				// Update is never offered in choose mode.
				final boolean canUpdate = !chooseMode && deck.hasUpdate();
				updateButton.setVisibility(!canUpdate ? View.GONE : View.VISIBLE);
				if( canUpdate )
				{
					updateButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if( !canUpdate )
								return;
							// delete old copy
							manager.deleteDeck(deck);
							// download new
							manager.startDownload(deck, progress);
							bindRow(holder, view, deck);
						}
					});
				}
			}
			else
			{
				final boolean canLoad = manager.canLoadDeck(deck);
				updateButton.setVisibility(View.GONE);
				cancelButton = view.findViewById(R.id.btn_cancel_download);
				// A deck that cannot be loaded shows the red cross and gets no load listener. The
				// cross is disabled in choose mode.
				redCross.setVisibility(canLoad ? View.GONE : View.VISIBLE);
				redCross.setEnabled(!chooseMode);
				// INVISIBLE rather than GONE keeps the load button's space in the layout while it
				// is hidden.
				loadButton.setVisibility(canLoad && !loading ? View.VISIBLE : View.INVISIBLE);
				cancelButton.setVisibility(loading ? View.VISIBLE : View.GONE);
				// Clears any select listener left on a recycled view by a loaded deck.
				view.setOnClickListener(null);
				
				if( !canLoad )
					;
				else if( loading )
				{
					// Connects this row's progress bar to the download already running, as happens
					// when a row is rebound or recycled mid-download.
					manager.attachProgress(deck, progress);
	
					cancelButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The handler hands the deck to manager.checkDownloadTimeout, and does
							// nothing if the download has already ended.
							if( deck.download == null )
								return;
							manager.checkDownloadTimeout(deck);
						}
					});
				}
				else
				{
					loadButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Guards against a listener left over after the deck's state has
							// changed.
							if( deck.loaded || deck.download != null )
								return;

							Runnable startDownload = new Runnable()
							{
								@Override
								public void run()
								{
									manager.startDownload(deck, progress);
									bindRow(holder, view, deck);
								}
							};
							// If storage is not ready, checkStorageThenRun receives the download
							// runnable. Otherwise the download starts at once.
							if( !UApp.isStorageReady() )
								UApp.checkStorageThenRun(activity, startDownload);
							else
								startDownload.run();
						}
					});
				}
			}
			
			if( !loading )
			{
				view.findViewById(R.id.deck_info_btn).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						UApp.showInfoDialog(activity, deck.info, deck.deckName);
					}
				});
			}
		}

		@Override
		public int getCount()
		{
			return manager.countVisibleDecks();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * New rows are inflated with a null parent and get a ViewHolder tag. A recycled row clears
		 * its thumbnail when the deck at this position differs, so the old picture is not shown
		 * while the new one loads.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View row;
			if( convertView == null )
			{
				LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.deck_row, null);
                final ViewHolder holder = new ViewHolder();
                holder.thumbnail = row.findViewById(R.id.preview);
                holder.nameView = row.findViewById(R.id.deck_name);
                holder.infoView = row.findViewById(R.id.deck_info);
				UApp.applyTextStyle(holder.nameView, 14, false);
                row.setTag(holder);
			}
			else
			{
				ViewHolder holder = (ViewHolder)convertView.getTag();
				holder.position = position;
				if( holder.deck != manager.getDeckByOrder(position) )
					holder.thumbnail.setImageBitmap(null);
				row = convertView;
			}
			final ViewHolder holder = (ViewHolder)row.getTag();

			final Deck deck = manager.getDeckByOrder(position);

			bindRow(holder, row, deck);
			// Stored after binding, because the loader compares the position it captured with
			// holder.position.
			holder.position = position;
			holder.deck = deck;
			
			// Position is checked twice: before loading, to skip the work, and again on the UI
			// thread, because the row may be recycled while the bitmap loads.
			imageLoader.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// skip if the row has been recycled for another position
					if( position != holder.position )
						return;

					final Bitmap img = deck.loadPreview();
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if( position == holder.position )
								holder.thumbnail.setImageBitmap(img);
						}
					});
				}
			});
			return row;
		}
	}

	/**
	 * A result of 0 refreshes the whole list, and any other value refreshes only this deck's row.
	 * Positive results also show "error: N". Failure codes, 1012 and 1010 add a specific message
	 * and use a long toast, while other positive codes use a short one. For example, 1010 gives
	 * the not-enough-storage text, a newline and the error line.
	 */
	@Override
	public void onDownloadFinished(Deck deck, int res)
	{
		editorOpen = false;
		if( deckAdapter != null && deckList != null )
		{
			if( res == 0 )
				deckAdapter.notifyDataSetChanged();
			else
				deckAdapter.refreshRow(deckList, deck);
		}
		if( res > 0 )
		{
			String msg = getString(R.string.error) + ": " + res;
			boolean longToast = true;
			if( DownloadTask.isFailureCode(res) )
				msg = getString(R.string.alert_fatal_download_error) + "\n" + msg;
			else if( res == 1012 )
				msg = getString(R.string.alert_storage_write_error) + "\n" + msg;
			else if( res == 1010 )
				msg = getString(R.string.alert_not_enough_storage) + "\n" + msg;
			else
				longToast = false;

			if( toast != null )
				toast.cancel();
			toast = UApp.showToast(this, msg, longToast);
		}
	}

	/**
	 * On success the list is refreshed, the view scrolls to the imported deck and a toast is
	 * shown. On failure an alert shows the given message, or a default one if the message is
	 * empty.
	 */
	@Override
	public void onImportResult(boolean success, Deck imported, String message)
	{
		if( success )
		{
			if( deckAdapter != null )
				deckAdapter.notifyDataSetChanged();
			if( imported != null )
				scrollToDeck(imported);
			UApp.showToastRes(this, R.string.alert_deck_imported, false);
		}
		else
			UApp.showAlert(this, TextUtils.isEmpty(message) ? getString(R.string.error_deck_import) : message);
	}

	@Override
	public void onDeckEdited(Deck deck)
	{
		editorOpen = false;
		if( deckAdapter != null && deckList != null )
			deckAdapter.refreshRow(deckList, deck);
	}

	/**
	 * requestPermission is false when called from the permission result, so a retry does not ask
	 * again. On Lollipop and later the system tree picker is used. Earlier versions use
	 * FileChooser in folder mode.
	 */
	private void showImportDialog(boolean requestPermission)
	{
		final boolean useSystemPicker;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
			useSystemPicker = true;
		else
			useSystemPicker = false;
		if( !useSystemPicker && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
			checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
		{
			if( requestPermission )
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 30001);
			return;
		}
		
		// A user with at least one downloaded deck who is not VIP sees the VIP dialog instead of
		// the import prompt.
		boolean highlightVip = UApp.instance.deckStore.countDownloaded() >= 1 && !UApp.instance.isVip();
		if( highlightVip )
		{
			UApp.instance.logEvent("show_vip", "click_import");
			UApp.showVipDialog(this);
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.alert_import_deck);
		builder.setPositiveButton(R.string.import_btn, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				Runnable openTree = new Runnable()
				{
					@Override
					public void run()
					{
						if( useSystemPicker )
						{
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivityForResult(intent, requestCodeOpenTree);
						}
						else
						{
							FileChooser fc = new FileChooser(DecksActivity.this, null);
							fc.setFolderMode(true, getString(R.string.select_folder_with_deck));
							fc.setListener(new FileChooser.Listener()
							{
								@Override
								public void onFileChosen(File file)
								{
									if( file != null && file.exists() )
										UApp.instance.deckStore.importFromSource(DecksActivity.this, new DeckManager.DeckSource(file));
								}
							});
							fc.show();
						}
					}
				};
				// Storage readiness is checked before either picker opens, the same way as before
				// a download.
				if( !UApp.isStorageReady() )
					UApp.checkStorageThenRun(DecksActivity.this, openTree);
				else
					openTree.run();
			}
		});
		builder.setNegativeButton(R.string.cancel_btn, null);
		
		AlertDialog dlg = builder.create();
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		UApp.setFullscreen(dlg);
		dlg.show();

		// Called after show, once the dialog's message view exists.
		UApp.shrinkDialogMessage(dlg);
	}

	/**
	 * The chosen tree URI is wrapped as a RemoteFile and passed to the deck store's import. Other
	 * request codes go to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if( requestCode == requestCodeOpenTree )
		{
			if( resultCode == Activity.RESULT_OK && data != null )
			{
				Uri uri = data.getData();
				if( uri != null )
				{
					AppLog.log("uri: " + uri);
                    RemoteFile rf = RemoteFile.fromUri(DecksActivity.this, uri);
					UApp.instance.deckStore.importFromSource(DecksActivity.this, new DeckManager.DeckSource(rf));
				}
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// 30001 matches the request made in showImportDialog. Only a grant reopens the dialog,
		// with requestPermission false.
		if( requestCode == 30001 )
		{
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				showImportDialog(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		applyTitleResource(R.string.decks_activity_title);

		// When a blocking dialog is shown, the method returns before the layout is set, leaving
		// deckList and deckAdapter null. The callbacks and onResume check for that.
		if( showBlockingDialog() )
			return;

		chooseMode = getIntent().getBooleanExtra("com.mimeno.utarot.choose_deck", false);

		setContentLayout(R.layout.activity_decks, true);

		deckList = findViewById(R.id.deck_list);
		deckAdapter = new DeckListAdapter(this, chooseMode);
		deckList.setAdapter(deckAdapter);
		// Posted so that the scroll runs after the list has laid out its visible rows.
		deckList.post(new Runnable()
		{
			@Override
			public void run()
			{
				Deck selDeck = UApp.instance.deckStore.getSelectedDeck();
				if( selDeck != null )
					scrollToDeck(selDeck);
			}
		});
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		DeckManager.listener = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		DeckManager.listener = this;
		// Redraws rows on return, since decks may have changed while the listener was cleared.
		if( deckAdapter != null )
			deckAdapter.notifyDataSetChanged();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Reapplies the locale and rebuilds the ad view after a configuration change.
		super.onConfigurationChanged(newConfig);
		AppLog.log("conf changed");
		applyDefaultLocale();
		setupAdView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		inflateMenu(R.menu.decks, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if( id == R.id.action_import_deck )
		{
			showImportDialog(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Logs the VIP event with the download source and then shows the VIP dialog.
	 */
	public void onClickVIP(View view)
	{
		UApp.instance.logEvent("show_vip", "dwl_deck");
		UApp.showVipDialog(this);
	}

	/**
	 * Edit is hidden for non-custom decks. Move up and first are hidden for the first deck, and
	 * move down and last for the last. With five visible decks maxPos is 4. A single deck hides
	 * both pairs.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if( selectedDeck != null && selectedDeck.loaded )
		{
			getMenuInflater().inflate(R.menu.deck_context, menu);
			if( !selectedDeck.custom )
				menu.findItem(R.id.action_edit_deck).setVisible(false);
			
			int maxPos = UApp.instance.deckStore.countVisibleDecks() - 1;
			if( selectedDeck == UApp.instance.deckStore.getDeckByOrder(0) )
			{
				menu.findItem(R.id.action_move_deck_up).setVisible(false);
				menu.findItem(R.id.action_move_deck_first).setVisible(false);
			}
			if( selectedDeck == UApp.instance.deckStore.getDeckByOrder(maxPos) )
			{
				menu.findItem(R.id.action_move_deck_down).setVisible(false);
				menu.findItem(R.id.action_move_deck_last).setVisible(false);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Consumes the event without acting when no loaded deck is targeted.
		if( selectedDeck == null || !selectedDeck.loaded )
			return true;
		
		int menuItemId = item.getItemId();
		if( menuItemId == R.id.action_delete_deck )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alert_delete_deck) + "\n" + selectedDeck.deckName);
			builder.setPositiveButton(R.string.delete_btn, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					UApp.instance.deckStore.deleteDeck(selectedDeck);
					deckAdapter.notifyDataSetChanged();
				}
			});
			builder.setNegativeButton(R.string.cancel_btn, null);
			UApp.showCenteredDialog(builder);
			return true;
		}
		else if( menuItemId == R.id.action_edit_deck )
		{
			// Setting editorOpen before opening blocks repeat edits until a callback resets it.
			if( selectedDeck.custom && !editorOpen )
			{
				editorOpen = true;
				UApp.instance.deckStore.openDeckEditor(this, selectedDeck);
			}
			return true;
		}
		else if( menuItemId == R.id.action_move_deck_down ||
			menuItemId == R.id.action_move_deck_up ||
			menuItemId == R.id.action_move_deck_last ||
			menuItemId == R.id.action_move_deck_first )
		{
			// The menu item id tells moveDeck the direction. The list is refreshed and scrolled
			// only when moveDeck reports a change.
			if( UApp.instance.deckStore.moveDeck(selectedDeck, menuItemId) )
			{
				deckAdapter.notifyDataSetChanged();
				scrollToDeck(selectedDeck);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * A deck above the first visible row is put at the top. A deck at or below the last visible
	 * row is brought near the bottom. For example, with first 10, last 15 and pos 20,
	 * setSelection(16) shows rows 16 to 21. Decks already in view and negative or out-of-range
	 * positions leave the list as it is.
	 */
	public void scrollToDeck(Deck deck)
	{
		int pos = UApp.instance.deckStore.orderIndexOf(deck);
		if( pos >= 0 && pos < deckList.getCount() )
		{
			int first = deckList.getFirstVisiblePosition();
			int last = deckList.getLastVisiblePosition();
			if( pos < first )
				deckList.setSelection(pos);
			else if( pos >= last )
				deckList.setSelection(1 + pos - (last - first));
		}
	}
}
