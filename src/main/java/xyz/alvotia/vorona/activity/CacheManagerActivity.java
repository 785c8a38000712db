/*
 * Shows the map caches from MapUtils.listCaches and lets the user search them by name, rename or
 * delete one, or choose one to restore. Choosing one closes the activity with RESULT_OK and the
 * cache's filename in the RESULT_FILENAME extra for the caller. mCaches keeps the full set and is
 * what the search walks, while mFilteredCaches is the adapter's backing list of visible rows. The
 * search runs on the Filter's worker thread, so any code that changes or iterates mCaches
 * synchronizes on it, and deleting removes the entry from both lists.
 */
package xyz.alvotia.vorona.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.utils.MapUtils;
import xyz.alvotia.vorona.utils.MapUtils.Archive;

public class CacheManagerActivity extends AppCompatActivity {

    public static final String RESULT_FILENAME = "RESULT_FILENAME";
    public static final int DIALOG_ID = 1;

    /**
     * Full set of caches; read by the filter on its worker thread, so every change or walk holds
     * this list's monitor.
     */
    private ArrayList<Archive> mCaches;
    /**
     * Backing list handed to the adapter, so clear and addAll on the adapter edit it in place; it
     * is only changed on the main thread.
     */
    private ArrayList<Archive> mFilteredCaches;
    private CachesAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cache_manager);

        mCaches = MapUtils.listCaches();
        // Copied so that refilling the visible rows never empties the full set.
        mFilteredCaches = new ArrayList<>(mCaches);

        mAdapter = new CachesAdapter();
        ListView listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(mAdapter);

        // One filter serves every keystroke, so a newer search replaces a pending one and results
        // come in the order typed.
        final Filter filter = mAdapter.getFilter();
        EditText editSearch = (EditText)findViewById(R.id.editSearch);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The full current text is sent on each edit, so every search runs against all
                // caches rather than the last filtered set.
                filter.filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Only reports the chosen cache's filename back to the caller and closes; the restore itself
     * happens elsewhere.
     */
    private void doRestore(Archive cache) {
        setResult(RESULT_OK, new Intent().putExtra(RESULT_FILENAME, cache.filename));
        finish();
    }

    private void doRename(final Archive cache) {
        final EditText editName = new EditText(this);
        editName.setText(cache.name);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        editName.setLayoutParams(layoutParams);

        new AlertDialog.Builder(this)
                .setMessage("Rename cache")
                .setView(editName)
                .setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming means a blank or all-space entry is treated as empty and the
                        // cache keeps its name.
                        String name = editName.getText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            dialog.dismiss();
                            // The in-memory name is set before renameCache receives the same
                            // object; a failed rename puts the old one back. The row is then
                            // redrawn.
                            String oldName = cache.name;
                            cache.name = name;
                            if (!MapUtils.renameCache(cache)) {
                                cache.name = oldName;
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void doDelete(final Archive cache) {
        new AlertDialog.Builder(this)
                .setMessage("Do you really want to delete cache?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // No lock on the visible list, since only the main thread edits it; the
                        // full set is locked because a running search may be iterating it.
                        mFilteredCaches.remove(cache);
                        synchronized (mCaches) {
                            mCaches.remove(cache);
                        }
                        // MapUtils deletes the cache after it has left both lists, and the row
                        // vanishes on the following redraw.
                        MapUtils.deleteCache(cache);
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }


    /**
     * Adapter over mFilteredCaches; its getFilter replaces ArrayAdapter's built-in filter with a
     * case-insensitive match on cache names over mCaches.
     */
    private class CachesAdapter extends ArrayAdapter<Archive> implements Filterable {

        public CachesAdapter() {
            super(CacheManagerActivity.this, R.layout.listitem_archive, mFilteredCaches);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_archive, parent, false);
            }

            final Archive cache = getItem(position);
            ((TextView)convertView.findViewById(R.id.text1)).setText(cache.name);
            ((TextView)convertView.findViewById(R.id.text2)).setText(cache.filename);

            // Click listeners are rebound each time a row is filled, so a reused row acts on the
            // cache it now shows.
            convertView.findViewById(R.id.buttonRename).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doRename(cache);
                }
            });
            convertView.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doDelete(cache);
                }
            });
            convertView.findViewById(R.id.buttonRestore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doRestore(cache);
                }
            });

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // A fresh Filter is built per call; onCreate fetches one and reuses it for every
            // keystroke.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null or empty query returns mCaches itself, not a copy, which brings every
                    // cache back into view.
                    if (!TextUtils.isEmpty(constraint)) {
                        // Query and names are both lowercased, so "tile" matches a name like "Tile
                        // Cache 3".
                        String filterString = constraint.toString().toLowerCase();
                        ArrayList<Archive> tempList = new ArrayList<>();
                        // Locked so a delete on the main thread can't change the list while it is walked.
                        synchronized (mCaches) {
                            for (Archive cache : mCaches) {
                                if (cache.name.toLowerCase().contains(filterString)) {
                                    tempList.add(cache);
                                }
                            }
                        }
                        filterResults.values = tempList;
                        filterResults.count = tempList.size();
                    } else {
                        filterResults.values = mCaches;
                        filterResults.count = mCaches.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Swaps the visible rows: clear empties mFilteredCaches and addAll fills it
                    // from the result, with the list view notified before and after.
                    notifyDataSetChanged();
                    clear();
                    @SuppressWarnings("unchecked")
                    ArrayList<Archive> caches = (ArrayList<Archive>) results.values;
                    // addAll copies elements into mFilteredCaches, so the visible list never
                    // becomes the same object as mCaches, even for an empty query.
                    addAll(caches);
                    notifyDataSetInvalidated();
                }
            };
        }
    }
}
