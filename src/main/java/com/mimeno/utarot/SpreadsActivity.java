/*
 * Shows spread templates and folders one folder level at a time, and lets the user open, reorder,
 * move, edit and delete spreads and add, rename or delete folders. currentFolder is the shared
 * state: each action changes it or its lists, then calls refreshViews, which toggles the empty
 * view and notifies SpreadAdapter, whose rows are read straight from currentFolder. Row menus go
 * through onClickCtxMenu, which stores the row's tagged object in contextTarget before
 * onCreateContextMenu and onContextItemSelected read it. Each spread row gets a small preview from
 * renderSpread, drawn with the selected deck's card back that onResume loads before refreshing.
 */
package com.mimeno.utarot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Menus;
import res.Strings;

public class SpreadsActivity extends BaseActivity {
	
	SpreadManager spreadManager;
	SpreadAdapter spreadAdapter;
	/**
	 * Folder whose contents are listed; it stays null when onCreate returns early, and onResume
	 * uses that to skip setup.
	 */
	SpreadManager.FolderNode currentFolder;
	/**
	 * SpreadTemplate or FolderNode of the row whose menu button was last clicked, set by
	 * onClickCtxMenu and read while building and handling the context menu.
	 */
	Object contextTarget = null;
	/**
	 * Image drawn for every card in the previews; reloaded on each onResume from the deck selected
	 * at that time.
	 */
	Bitmap cardBackBitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyDefaultLocale();
		// When the blocking dialog is shown, setup stops here and currentFolder stays null.
		if(showBlockingDialog()) return;
		spreadManager = UApp.instance.spreadManager;
		// With no selected deck there is no card back to load in onResume, so the screen closes
		// instead.
		if(UApp.instance.deckStore.getSelectedDeck() == null) {
			finish();
			return;
		}
		// Browsing always starts at the root folder.
		currentFolder = spreadManager.root;
		setContentLayout(Layouts.activity_spreads, true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Nothing was set up under the blocking dialog.
		if(currentFolder == null) return;

		loadCardBack();
		// The adapter is built once; later resumes reuse it and only refresh.
		if(spreadAdapter == null) {
			spreadAdapter = new SpreadAdapter(this);
			ListView listView = findViewById(Ids.spreads_list);
			listView.setAdapter(spreadAdapter);
		}
		
		// Update
		refreshViews();
		
		// Vote
		UApp.maybeAskVote(this);
	}
	
	// =========================================================================
	// MENUS

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		inflateMenu(Menus.spreads_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
        if (id == android.R.id.home) {
        	// At the root the home button falls back to the base handling; inside a folder it goes
        	// up one level instead.
        	if(currentFolder.parent == null) return super.onOptionsItemSelected(item);
        	navigateUp();
            return true;
        } else if (id == Ids.action_add_folder) {
        	// Folders are added only at the root, so subfolders never nest; null tells
        	// showRenameDialog to create rather than rename.
        	if(currentFolder.isRoot()) showRenameDialog(null);
        	return true;
        } else if(id == Ids.action_decks) {
    		UApp.instance.logCommonEvent("click_spreads_decks");
    		Intent intent = new Intent(this, DecksActivity.class);
    		intent.putExtra("com.mimeno.utarot.choose_deck", true);
    		// When this screen resumes, onResume reloads the card back from whatever deck is then
    		// selected.
    		startActivityForResult(intent, 2);
    		return true;
        }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// Back goes up a folder level before it leaves the screen.
		if(currentFolder.parent != null) navigateUp();
		else super.onBackPressed();
	}
	
	// =========================================================================
	// MENUS
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		if(contextTarget instanceof SpreadTemplate) {
			SpreadTemplate spreadTarget = (SpreadTemplate)contextTarget;
			inflater.inflate(Menus.spread_context, menu);
			// Edit and delete are offered only for spreads marked changed.
			if(!spreadTarget.changed) {
				menu.findItem(Ids.ctx_edit).setVisible(false);
				menu.findItem(Ids.ctx_delete).setVisible(false);
			}
			// Hides moves that would pass either end, compared by identity; a spread that is both
			// first and last loses all four.
			if(!currentFolder.spreads.isEmpty()) {
				if(spreadTarget == currentFolder.spreads.get(0)) {
					menu.findItem(Ids.ctx_move_up).setVisible(false);
					menu.findItem(Ids.ctx_move_top).setVisible(false);
				}
				if(spreadTarget == currentFolder.spreads.get(currentFolder.spreads.size()-1)) {
					menu.findItem(Ids.ctx_move_down).setVisible(false);
					menu.findItem(Ids.ctx_move_bottom).setVisible(false);
				}
			}
		}
		else {
			// Any other target is a folder and gets the folder menu.
			inflater.inflate(Menus.folder_context, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// With no stored target the selection is consumed and ignored.
		if(contextTarget == null) return true;
		int i;
		final SpreadTemplate spreadTarget;
		final SpreadManager.FolderNode folderTarget;
		if(item.getItemId() == Ids.ctx_delete) {
			if(contextTarget instanceof SpreadTemplate) {
				final SpreadTemplate st = (SpreadTemplate)contextTarget;
				// Unchanged spreads are never deleted, matching the hidden menu item.
				if(!st.changed) return true;
				
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				String message = getString(Strings.confirm_delete_spread);
				// The title, when present, is appended on its own line.
				if(!TextUtils.isEmpty(st.title)) message += "\n" + st.title;
				ab.setMessage(message);
				ab.setPositiveButton(Strings.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletion and refresh run only after the user confirms.
						spreadManager.deleteSpread(st);
						refreshViews();
					}
				});
				ab.setNegativeButton(Strings.cancel, null);
				UApp.showCenteredDialog(ab);
			} else {
				final SpreadManager.FolderNode fn = (SpreadManager.FolderNode)contextTarget;
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				String message = getString(Strings.confirm_delete_folder);
				if(!TextUtils.isEmpty(fn.name)) message += "\n" + fn.name;
				ab.setMessage(message);
				ab.setPositiveButton(Strings.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						spreadManager.removeFolder(fn);
						refreshViews();
					}
				});
				ab.setNegativeButton(Strings.cancel, null);
				UApp.showCenteredDialog(ab);
			}
			return true;
		} else if(item.getItemId() == Ids.ctx_edit) {
			if(!(contextTarget instanceof SpreadTemplate)) return true;
			spreadTarget = (SpreadTemplate)contextTarget;
			if(!spreadTarget.changed) return true;
			// SpreadActivity is given the spread's index from spreadManager.indexOfSpread, not its
			// position in currentFolder.
			i = spreadManager.indexOfSpread(spreadTarget);
			Intent intent = new Intent(SpreadsActivity.this, SpreadActivity.class);
			intent.putExtra("com.mimeno.utarot.spread", i);
			intent.putExtra("com.mimeno.utarot.spread_edit", true);
			SpreadsActivity.this.startActivity(intent);
			return true;
		} else if(item.getItemId() == Ids.ctx_move) {
			if(!(contextTarget instanceof SpreadTemplate)) return true;
			spreadTarget = (SpreadTemplate)contextTarget;
			showMoveDialog(spreadTarget);
			return true;
		} else if(item.getItemId() == Ids.ctx_move_up) {
			if(!(contextTarget instanceof SpreadTemplate)) return true;
			spreadTarget = (SpreadTemplate)contextTarget;
			// Swaps with the previous neighbour; index 0, or -1 when the spread isn't in this
			// folder, does nothing. Example: [A,B,C] moving C gives i=2, then [A,C,B].
			i = currentFolder.spreads.indexOf(spreadTarget);
			if(i <= 0) return true;
			currentFolder.spreads.set(i, currentFolder.spreads.get(i-1));
			currentFolder.spreads.set(i-1, spreadTarget);
			// Each reorder is saved before the list is redrawn.
			spreadManager.saveFolders();
			refreshViews();
			return true;
		} else if(item.getItemId() == Ids.ctx_move_down) {
			if(!(contextTarget instanceof SpreadTemplate)) return true;
			spreadTarget = (SpreadTemplate)contextTarget;
			i = currentFolder.spreads.indexOf(spreadTarget);
			// Swaps with the next neighbour; the last item or one not found stays put. Example:
			// [A,B,C] moving A gives [B,A,C].
			if(i == -1 || i >= currentFolder.spreads.size()-1) return true;
			currentFolder.spreads.set(i, currentFolder.spreads.get(i+1));
			currentFolder.spreads.set(i+1, spreadTarget);
			spreadManager.saveFolders();
			refreshViews();
			return true;
		} else if(item.getItemId() == Ids.ctx_move_top) {
			if(!(contextTarget instanceof SpreadTemplate)) return true;
			spreadTarget = (SpreadTemplate)contextTarget;
			i = currentFolder.spreads.indexOf(spreadTarget);
			if(i <= 0) return true;
			// Removes and reinserts at index 0, shifting the others down: [A,B,C] with C becomes
			// [C,A,B].
			currentFolder.spreads.remove(spreadTarget);
			currentFolder.spreads.add(0, spreadTarget);
			spreadManager.saveFolders();
			refreshViews();
			return true;
		} else if(item.getItemId() == Ids.ctx_move_bottom) {
			if(!(contextTarget instanceof SpreadTemplate)) return true;
			spreadTarget = (SpreadTemplate)contextTarget;
			i = currentFolder.spreads.indexOf(spreadTarget);
			if(i == -1 || i >= currentFolder.spreads.size()-1) return true;
			// Removes and appends at the end: [A,B,C] with A becomes [B,C,A].
			currentFolder.spreads.remove(spreadTarget);
			currentFolder.spreads.add(spreadTarget);
			spreadManager.saveFolders();
			refreshViews();
			return true;
		} else if(item.getItemId() == Ids.ctx_rename) {
			if(!(contextTarget instanceof SpreadManager.FolderNode)) return true;
			folderTarget = (SpreadManager.FolderNode)contextTarget;
			// A folder with a null name is not renamed; showMoveDialog shows a null name as the
			// root folder.
			if(folderTarget.name == null) return true;
			showRenameDialog(folderTarget);
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	// =========================================================================
	// CLICK LISTENERS
	
	public void onClickCtxMenu(View v) {
		// The tag is stored first because the menu callbacks find their target only through
		// contextTarget.
		contextTarget = v.getTag();
		// Registering just for this call lets a plain click open the menu, and unregistering right
		// after keeps long presses on the view from opening it.
		registerForContextMenu(v);
		openContextMenu(v);
		unregisterForContextMenu(v);
	}
	
	public void onClickSpreadBtn(View v) {
		Object target = v.getTag();
		// Tapping a folder descends into it.
		if(target instanceof SpreadManager.FolderNode) {
			currentFolder = (SpreadManager.FolderNode)target;
			refreshViews();
		}
		else if(target instanceof SpreadTemplate) {
			SpreadTemplate spreadTemplate = (SpreadTemplate)target;
			UApp.instance.logEvent("sel_spread", String.valueOf(spreadTemplate.id));
			// Changed spreads open only for VIP users; others get the VIP dialog instead.
			if(spreadTemplate.changed && !UApp.instance.isVip()) {
				UApp.instance.logEvent("show_vip", "click_user_templ");
				UApp.showVipDialog(this);
				return;
			}
			int i = spreadManager.indexOfSpread(spreadTemplate);
			Intent intent = new Intent(SpreadsActivity.this, SpreadActivity.class);
			intent.putExtra("com.mimeno.utarot.spread", i);
			SpreadsActivity.this.startActivity(intent);
		}
	}

	
	// =========================================================================
	// CUSTOM
	
	private void navigateUp() {
		if(currentFolder.parent == null) return;
		currentFolder = currentFolder.parent;
		refreshViews();
	}
	
	private void refreshViews() {
		// The menu field can be null; when it exists, the add-folder item is shown only at the
		// root.
		if(menu != null) {
			menu.findItem(Ids.action_add_folder).setVisible(currentFolder.isRoot());
		}
		applyTitle(currentFolder.name);
		boolean isEmpty = currentFolder.getCount() == 0;
		findViewById(Ids.spreads_list).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
		findViewById(Ids.empty_view).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		// The adapter reads currentFolder directly, so notifying it is enough to show the new
		// folder's rows.
		spreadAdapter.notifyDataSetChanged();
	}
	
	void showMoveDialog(final SpreadTemplate spread) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(Strings.move_to_folder);
		
		final ArrayList<SpreadManager.FolderNode> targets = new ArrayList<SpreadManager.FolderNode>(); 
		// Targets are the root and its direct subfolders, minus the current folder.
		if(currentFolder != spreadManager.root) targets.add(spreadManager.root);
		for(SpreadManager.FolderNode fn : spreadManager.root.subFolders) {
			if(currentFolder != fn) targets.add(fn);
		}
		String[] names = new String[targets.size()];
		for(int i = 0; i < targets.size(); i++) {
			names[i] = targets.get(i).name;
			// A folder without a name is listed under the root-folder label.
			if(names[i] == null) names[i] = getString(Strings.root_folder);
		}
		ab.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes targets, built in the same order as names.
				SpreadManager.FolderNode targetFolder = targets.get(which);
				currentFolder.spreads.remove(spread);
				targetFolder.spreads.add(spread);
				spreadManager.saveFolders();
				refreshViews();
			}
		});
		ab.setNegativeButton(Strings.cancel, null);
		
		UApp.showDialog(ab);
	}

	void loadCardBack() {
        Deck d = UApp.instance.deckStore.getSelectedDeck();
        // A small 22 by 22 image is enough, since it is scaled into each tiny preview card.
        cardBackBitmap = d.getCardImage(-1, 22, 22, false);	
	}
	
	void showRenameDialog(final SpreadManager.FolderNode folder) {
		boolean isAdd = folder == null;
		// A null folder means add, which is allowed only at the root.
		if(isAdd) if(!currentFolder.isRoot()) return;
		
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(Layouts.dialog_folder_name, null);
		if(!isAdd) {
			TextView titleView = (TextView)view.findViewById(Ids.dialog_title);
			// Renaming swaps the dialog title; adding keeps the layout's own.
			titleView.setText(Strings.rename_folder);
		}
        final EditText nameEdit = (EditText)view.findViewById(Ids.name_edit);
        String text = folder == null ? "" : folder.name;
        // Renaming pre-fills the current name.
        if(!TextUtils.isEmpty(text)) nameEdit.append(text);
        ab.setView(view);
        ab.setPositiveButton(Strings.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = nameEdit.getText().toString();
				// An empty entry falls back to the default new-folder name.
				if(TextUtils.isEmpty(name)) name = getString(Strings.new_folder);
				// The new subfolder is created only when OK is pressed, then named.
				if(isAdd) currentFolder.addSubFolder().name = name;
				else folder.name = name;
	    		spreadManager.saveFolders();
	    		refreshViews();
			}
		});
        ab.setNegativeButton(Strings.cancel, null);
        UApp.showDialog(ab);
	}

	// =========================================================================
	// ADAPTER

	public class SpreadAdapter extends BaseAdapter {
		private Context context;
		
		public SpreadAdapter(Context context) {
	        this.context = context;
	    }

		@Override
		public int getCount() {
			// Row count comes from currentFolder, so it tracks folder changes without a separate
			// list.
			return currentFolder.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Rows fetch their items from currentFolder.getItem instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // Rows are inflated only when no recycled view is given.
	        if (convertView == null) {
	        	LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(Layouts.spread_item, null);
            }
	        Button spreadButton = (Button)convertView.findViewById(Ids.spread_button);
	        
	        Drawable drawable; boolean showMenuButton;
	        Object item = currentFolder.getItem(position);
	        if(item instanceof SpreadManager.FolderNode) {
	        	SpreadManager.FolderNode folderNode = (SpreadManager.FolderNode)item;
				spreadButton.setText(folderNode.name);
		        drawable = getResources().getDrawable(Drawables.ic_folder);
		        // Folder icons use fixed bounds; spread previews below get 60 by 48 images.
		        drawable.setBounds(16, 0, 58, 48);
		        showMenuButton = true;
	        } else {
	        	SpreadTemplate st = (SpreadTemplate)item;
	        	spreadButton.setText(st.title);
	        	Bitmap spreadBitmap = renderSpread(st, 60, 48);
        		drawable = new BitmapDrawable(getResources(), spreadBitmap);
        		drawable.setBounds(10, 0, 70, 48);
        		// The menu button appears for folders and for changed or not user-composed spreads.
        		showMenuButton = st.changed || !st.userComposed;
	        }
	        ((ImageView)convertView.findViewById(Ids.spread_image)).setImageDrawable(drawable);
	    	View menuBtn = convertView.findViewById(Ids.menu_button);
	    	menuBtn.setVisibility(showMenuButton ? View.VISIBLE : View.GONE);
	    	// Both views carry the row's item as tag, read back by onClickCtxMenu and
	    	// onClickSpreadBtn.
	    	menuBtn.setTag(item);
	        spreadButton.setTag(item);
	        
			return convertView;
		}
	}
	
	// =======================================================================
	
    private void drawCard(Canvas c, Paint p, SpreadTemplate.Marker m, float cardW, float cardH, int targetWidth, int targetHeight, float shiftX, float shiftY) {
   	 	// Marker coordinates are in card units: x scales by card width and y by card height, then
   	 	// the centering shift is added.
   	 	float posX = m.x * cardW + shiftX;
	 	float posY = m.y * cardH + shiftY;
		// Angles within 0.1 degrees of zero are drawn unrotated, skipping the canvas save and
		// restore.
		boolean needRotate = m.rotation > 0.1F || m.rotation < -0.1F;
		if(needRotate) {
			c.save();
			// Rotates about the card's center.
			c.rotate(m.rotation, posX + targetWidth*0.5F , posY + targetHeight*0.5F);
		}
		// The 1 pixel inset on each side leaves a thin gap between adjacent cards.
		RectF r = new RectF(posX+1, posY+1, posX+targetWidth-1, posY+targetHeight-1);
		c.drawBitmap(cardBackBitmap, null, r, p);
		if(needRotate) c.restore();
    }
    
    private Bitmap renderSpread(SpreadTemplate st, int targetWidth, int targetHeight) {
    	// Extents are inclusive, hence +1: markers from x=0 to x=2 span 3 card widths.
    	float spreadWidth = st.maxX - st.minX + 1.0F;
    	float spreadHeight = st.maxY - st.minY + 1.0F;
		float panelPadding = Math.max((int)(targetHeight * 0.03F), 1);
		
    	// Card height is the largest that fits both ways: height over rows, and width over columns
    	// converted to height by the 1.5 height-to-width ratio.
    	float cardSize = Math.min(
    			(targetHeight - panelPadding*2) / spreadHeight,
    			((targetWidth - panelPadding*2) / spreadWidth) * 1.5F); // from width
    	// Capped at half the image height, with integer division. Example 60x48, one card: padding
    	// max((int)1.44, 1)=1, min(46/1, 58*1.5=87)=46, then min(46, 24)=24, so width is 16.
    	cardSize = Math.min(cardSize, targetHeight / 2);
    	float cardWidth = cardSize / 1.5F;
    	// Gap is 2% of card height; for 24 that is 0.48, giving drawn sizes 15.04 by 23.04,
    	// truncated to 15 by 23.
    	float gap = Math.max(cardSize * 0.02F, 0);
    	float drawnWidth = Math.max(cardWidth-gap*2, 4);
    	float drawnHeight = Math.max(cardSize-gap*2, 4);
    	int imgWidth = (int)drawnWidth;
    	int imgHeight = (int)drawnHeight;
    	
    	float centerX = (st.maxX + st.minX) / 2.0F;
    	float centerY = (st.maxY + st.minY) / 2.0F;
    	// Offsets put the spread's center at the image center; the center is truncated to whole
    	// pixels before subtracting. Example one card at 0,0: 30 - 8 + 0.48 - 0 = 22.48.
    	float offsetX = targetWidth / 2 - cardWidth / 2 + gap - (int)(centerX * cardWidth);
    	float offsetY = targetHeight / 2 - cardSize / 2 + gap - (int)(centerY * cardSize);
    	
    	Bitmap render = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(render);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        
        Drawable bgTable = getResources().getDrawable(Drawables.table_bg);
        bgTable.setBounds(new Rect(0, 0, targetWidth, targetHeight));
        bgTable.draw(c);
        // Without a card back only the table background is drawn.
        if(cardBackBitmap != null) {
	        for(SpreadTemplate.Marker m : st.getPoints()) {
	    		drawCard(c, paint, m, cardWidth, cardSize, imgWidth, imgHeight, offsetX, offsetY);
	        }
	        // The origin is drawn last, on top, and only for user-composed spreads.
	        if(st.userComposed && st.origin != null) {
	    		drawCard(c, paint, st.origin, cardWidth, cardSize, imgWidth, imgHeight, offsetX, offsetY);
	        }
        }
        
        return render;
    }

}
