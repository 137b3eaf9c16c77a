/*
 * Lists the saved spread files, showing each as a thumbnail, its name with the save date and time,
 * and its layout title. The file list is read again in every onResume. Each row parses its file
 * into a fresh Spread when it is bound. Tapping a row makes that Spread the shared current spread
 * and opens the spread screen. The delete button asks for confirmation, then removes the file from
 * disk and from the in-memory list, and switches to the empty text when no files remain.
 */
package com.mimeno.utarot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import ui.Ids;
import ui.Layouts;
import ui.Strings;

public class SavedActivity extends BaseActivity
{
    ListView list;
    ArrayList files;
    SavedAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.applyDefaultLocale();

        if (showBlockingDialog())
            return;

        // Starts empty so the adapter can be attached before onResume loads the real list.
        files = new ArrayList();
        setContentLayout(Layouts.activity_saved, true);

        list = (ListView) findViewById(Ids.list_saved);
        adapter = new SavedAdapter(this);

        list.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is shown without adding any items.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing was set up under the blocking dialog.
        if (list == null) return;

        // Reloaded each time the screen returns, so files saved or deleted elsewhere appear
        // without a restart.
        files = Spread.listSpreadFiles();
        boolean empty = files.isEmpty();
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
        findViewById(Ids.empty_text).setVisibility(empty ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    class SavedAdapter extends BaseAdapter
    {
        Context context;

        public SavedAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            return files.size();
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

        class DeleteClickListener implements View.OnClickListener
        {
            final SavedAdapter adapter;
            final String path;

            DeleteClickListener(SavedAdapter adapter, String path)
            {
                this.adapter = adapter;
                this.path = path;
            }

            @Override
            public void onClick(View v)
            {
                // Nothing is deleted on the first tap; only the positive button of this dialog
                // deletes.
                AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
                builder.setMessage(Strings.confirm_delete);
                builder.setPositiveButton(Strings.delete, new ConfirmDeleteListener(this));
                builder.setNegativeButton(Strings.cancel, null);
                UApp.showCenteredDialog(builder);
            }

            class ConfirmDeleteListener implements DialogInterface.OnClickListener
            {
                final DeleteClickListener owner;

                ConfirmDeleteListener(DeleteClickListener owner)
                {
                    this.owner = owner;
                }

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The path is removed by value from the list, and the empty text and list
                    // visibility are updated here, because onResume does not run again after a
                    // dialog.
                    Spread.deleteFile(owner.path);
                    files.remove(owner.path);
                    list.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
                    findViewById(Ids.empty_text).setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
                    owner.adapter.notifyDataSetChanged();
                }
            }
        }

        class ViewHolder
        {
            private View container;
            private ImageView thumb;
            private TextView label, subtitle;
            private View deleteButton;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            ViewHolder holder = null;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(Layouts.item_saved, null);

                holder = new ViewHolder();
                holder.container = view.findViewById(Ids.item_container);
                holder.thumb = (ImageView) view.findViewById(Ids.thumb);
                holder.label = (TextView) view.findViewById(Ids.label);
                holder.subtitle = (TextView) view.findViewById(Ids.subtitle);
                holder.deleteButton = view.findViewById(Ids.delete_button);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            int sz = files.size();
            // Rows appear in the reverse of the order listSpreadFiles returns: with 3 files,
            // position 0 shows index 2 and position 2 shows index 0.
            String path = (String) files.get(sz - 1 - position);
            // A fresh Spread is built for each row, and the file is parsed again on every
            // bind.
            final Spread spread = new Spread();

            Bitmap bitmap = null;
            try {
                // If no bitmap comes back, the spread is saved once and read again. Any throwable
                // leaves bitmap null, and the row is shown as Unknown.
                bitmap = spread.loadFromFile(path);
                if (bitmap == null) {
                    spread.saveToFile(context);
                    bitmap = spread.loadFromFile(path);
                }
            } catch (Throwable t) {
                // skip
            }

            if (bitmap == null)
            {
                holder.label.setText("Unknown");
                holder.subtitle.setText(null);
                holder.thumb.setImageBitmap(null);
                // Clearing the listener keeps a recycled view from opening the spread of the row
                // it showed before.
                holder.container.setOnClickListener(null);
            }
            else
            {
                String text = "";
                if (!TextUtils.isEmpty(spread.name)) {
                    text = spread.name + "\n";
                }
                // An unnamed spread shows only the short date and time of its timestamp; a named
                // one puts the name on its own line above it.
                text += DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(spread.timestamp));
                holder.label.setText(text);
                holder.subtitle.setText(spread.layout.title);
                holder.thumb.setImageBitmap(bitmap);

                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // The tapped spread becomes the shared currentSpread, which SpreadActivity
                        // opens.
                        UApp.instance.currentSpread = spread;

                        Intent intent = new Intent(context, SpreadActivity.class);
                        intent.putExtra("com.mimeno.utarot.spread_open", true);
                        context.startActivity(intent);
                    }
                });
            }

            // The delete button is set in both branches, so a file that fails to load can still be
            // removed.
            holder.deleteButton.setOnClickListener(new DeleteClickListener(this, path));

            return view;
        }
    }
}
