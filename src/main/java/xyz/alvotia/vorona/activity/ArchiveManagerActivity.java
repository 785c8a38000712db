/*
 * Lists the map archives from MapUtils.listArchives and lets the user narrow them by name, rename
 * or delete one, or pick one to restore. Picking one ends the activity with RESULT_OK and the
 * archive's filename under RESULT_FILENAME for the caller. Two lists share the work: mArchives
 * holds everything and is the only list the search reads, while mFilteredArchives backs the
 * adapter and holds what is shown. Searching runs on the Filter's worker thread, so every change
 * to or walk over mArchives takes its monitor, and a delete removes the entry from both lists.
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

public class ArchiveManagerActivity extends AppCompatActivity {

    public static final String RESULT_FILENAME = "RESULT_FILENAME";
    public static final int DIALOG_ID = 0;

    /**
     * Complete list of archives; the filter reads it off the main thread, so code that changes or
     * walks it synchronizes on this object.
     */
    private ArrayList<Archive> mArchives;
    /**
     * The list the adapter was built on, so the adapter's clear and addAll change it directly;
     * only the main thread touches it.
     */
    private ArrayList<Archive> mFilteredArchives;
    private ArchivesAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_manager);

        mArchives = MapUtils.listArchives();
        // A copy, so clearing and refilling the shown list leaves the full list intact.
        mFilteredArchives = new ArrayList<>(mArchives);

        mAdapter = new ArchivesAdapter();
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
                // Each edit passes the whole current text, so a search always starts from the full
                // list rather than from the previous result.
                filter.filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Ends the screen with the chosen archive's filename for the caller; nothing is restored here.
     */
    private void doRestore(Archive archive) {
        setResult(RESULT_OK, new Intent().putExtra(RESULT_FILENAME, archive.filename));
        finish();
    }

    private void doRename(final Archive archive) {
        final EditText editName = new EditText(this);
        editName.setText(archive.name);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        editName.setLayoutParams(layoutParams);

        new AlertDialog.Builder(this)
                .setMessage("Rename archive")
                .setView(editName)
                .setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so a name made only of spaces counts as empty and leaves the
                        // archive untouched.
                        String name = editName.getText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            dialog.dismiss();
                            // The in-memory name is set before renameArchive receives the same
                            // object; a failed rename puts the old one back. The row is redrawn
                            // afterwards.
                            String oldName = archive.name;
                            archive.name = name;
                            if (!MapUtils.renameArchive(archive)) {
                                archive.name = oldName;
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void doDelete(final Archive archive) {
        new AlertDialog.Builder(this)
                .setMessage("Do you really want to delete archive?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The shown list needs no lock because only the main thread changes it;
                        // the full list is locked because a search may be walking it at the same
                        // moment.
                        mFilteredArchives.remove(archive);
                        synchronized (mArchives) {
                            mArchives.remove(archive);
                        }
                        // The stored archive is deleted only after both lists have dropped it, and
                        // the row goes on the redraw that follows.
                        MapUtils.deleteArchive(archive);
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }


    /**
     * Adapter over mFilteredArchives whose getFilter swaps ArrayAdapter's own filter for a
     * case-insensitive name search over mArchives.
     */
    private class ArchivesAdapter extends ArrayAdapter<Archive> implements Filterable {

        public ArchivesAdapter() {
            super(ArchiveManagerActivity.this, R.layout.listitem_archive, mFilteredArchives);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_archive, parent, false);
            }

            final Archive archive = getItem(position);
            ((TextView)convertView.findViewById(R.id.text1)).setText(archive.name);
            ((TextView)convertView.findViewById(R.id.text2)).setText(archive.filename);

            // Listeners are set again on every bind, so a recycled row acts on the archive it now
            // shows, not the one it showed before.
            convertView.findViewById(R.id.buttonRename).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doRename(archive);
                }
            });
            convertView.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doDelete(archive);
                }
            });
            convertView.findViewById(R.id.buttonRestore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doRestore(archive);
                }
            });

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // Each call makes a new Filter; onCreate asks once and keeps the one it gets.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // An empty or null query hands back mArchives itself rather than a copy, so
                    // every archive is shown again.
                    if (!TextUtils.isEmpty(constraint)) {
                        // Both sides are lowercased, so the query "map" matches a name such as
                        // "Old MAP 2".
                        String filterString = constraint.toString().toLowerCase();
                        ArrayList<Archive> tempList = new ArrayList<>();
                        // Locked so a delete on the main thread can't change the list while it is walked.
                        synchronized (mArchives) {
                            for (Archive archive : mArchives) {
                                if (archive.name.toLowerCase().contains(filterString)) {
                                    tempList.add(archive);
                                }
                            }
                        }
                        filterResults.values = tempList;
                        filterResults.count = tempList.size();
                    } else {
                        filterResults.values = mArchives;
                        filterResults.count = mArchives.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the shown content: clear empties mFilteredArchives and addAll
                    // refills it from the result, with the list view notified before and after.
                    notifyDataSetChanged();
                    clear();
                    @SuppressWarnings("unchecked")
                    ArrayList<Archive> archives = (ArrayList<Archive>) results.values;
                    // addAll copies the elements into mFilteredArchives, so even when the result
                    // is mArchives itself the two lists stay separate objects.
                    addAll(archives);
                    notifyDataSetInvalidated();
                }
            };
        }
    }

}
