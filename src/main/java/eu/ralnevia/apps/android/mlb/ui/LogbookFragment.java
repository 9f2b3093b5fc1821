/*
 * Shows the trips from the trip content provider as a searchable, sortable list and runs bulk
 * actions on them from the options menu. A single loader feeds the cursor adapter. Its query is
 * rebuilt from the shared searchText and sortClause fields, so every change to either ends in
 * restartLoader with the same loader id. Menu items open small choice dialogs whose listeners
 * start background tasks for address lookup, deletion and export. A finished export is either
 * copied into the public downloads folder by a second task or handed to a share chooser through a
 * FileProvider URI. Each task shows a non-cancelable progress dialog while it works and dismisses
 * it when done.
 */
package eu.ralnevia.apps.android.mlb.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import eu.ralnevia.apps.android.mlb.AppPreferences;
import eu.ralnevia.apps.android.mlb.LocationFormat;
import eu.ralnevia.apps.android.mlb.R;
import eu.ralnevia.apps.android.mlb.TripContentProvider;
import eu.ralnevia.apps.android.mlb.TripDatabase;
import eu.ralnevia.apps.android.mlb.a.SortOrder;
import eu.ralnevia.apps.android.mlb.export.CsvExporter;
import eu.ralnevia.apps.android.mlb.export.ExcelExporter;
import eu.ralnevia.apps.android.mlb.export.HtmlExporter;
import eu.ralnevia.apps.android.mlb.export.TripExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Lists the trip entries of the logbook. Each row is represented by a handful of
 * fields one can search in and make actions on.
 */
public class LogbookFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Binds the note, end_date and distance columns to the row views. It is created in
     * onActivityCreated, and the loader is only started after that, so loader callbacks always
     * find it set.
     */
    private SimpleCursorAdapter adapter;
    /**
     * ORDER BY clause used both for the list and for export queries, formed as end_date followed
     * by the stored sort order, e.g. "end_date DESC".
     */
    private String sortClause;
    /**
     * Current note filter; null means no filter, and applyQuery turns an empty query into null
     * before storing it here.
     */
    private String searchText;

    /**
     * Builds the list query from the current searchText and sortClause, so it has to run again
     * through restartLoader after either changes. Semicolons, percent signs and single quotes are
     * stripped from the search text before it goes between the LIKE wildcards; for example, 50%
     * off becomes note LIKE '%50 off%'.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Build WHERE clause to search in the notes
        String where = null;
        if (searchText != null) {
            where = "note LIKE '%" + searchText.replaceAll("[;%']", "") + "%'";
        }

        // Only the columns the list binds are requested, plus _id, which the cursor adapter and
        // onListItemClick need as the row id.
        return new CursorLoader(
                getActivity(),
                TripContentProvider.CONTENT_URI,
                new String[]{"_id", "note", "end_date", "distance"},
                where,
                null, sortClause);
    }

    /**
     * Drops the adapter's reference to the old cursor when the loader is reset, so the list no
     * longer reads from it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Hands the new cursor to the adapter; swapCursor does not close the old one, which stays the
     * loader's job. The list is shown with animation only when the fragment is already resumed,
     * otherwise without, undoing setListShown(false) from onActivityCreated.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    /**
     * Opens the trip screen with the row's content URI (id 7 gives CONTENT_URI/7) and waits for a
     * result under request code 56583, which onActivityResult checks.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), TripActivity.class);
        intent.putExtra("vnd.android.cursor.item/trip",
                Uri.parse(TripContentProvider.CONTENT_URI + "/" + id));
        startActivityForResult(intent, 56583);
    }

    /**
     * Sets up the adapter and its binder, hides the list until the first load finishes, and only
     * then starts the loader.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initialize the list
        adapter = new SimpleCursorAdapter(
                getActivity(), R.layout.logbook_list_item, null,
                new String[]{"note", "end_date", "distance"},
                new int[]{R.id.note_textview, R.id.date_textview, R.id.distance_textview},
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        // Formats end_date and distance itself and returns true for them. For every other column,
        // including note, it returns false so the adapter falls back to its default text binding.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean modified = true;
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    // end_date is read as a millisecond timestamp and shown as a formatted date
                    // and time.
                    if ("end_date".equals(cursor.getColumnName(columnIndex))) {
                        long timestamp = cursor.getLong(columnIndex);
                        textView.setText(LocationFormat
                                .formatDateTime(new Date(timestamp)));
                    } else if ("distance".equals(cursor.getColumnName(columnIndex))) {
                        // The unit comes from the app preferences and is read again on every bind,
                        // so a unit change shows on the next redraw.
                        double distance = cursor.getDouble(columnIndex);
                        textView.setText(LocationFormat.formatDistanceAutoUnit(
                                distance, AppPreferences.getInstance(getActivity()).getUnit()));
                    } else {
                        modified = false;
                    }
                } else {
                    modified = false;
                }
                return modified;
            }
        });
        setListAdapter(adapter);

        // Hides the list and shows progress until onLoadFinished delivers the first cursor.
        setListShown(false);

        // Loader id 56576 is the same id used by every restartLoader call in this class.
        getLoaderManager().initLoader(56576, null, this);
    }

    /**
     * Reloads the list only when the trip screen started from onListItemClick returns with result
     * code 0xde00; any other result keeps the current cursor.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 56583 && resultCode == 0xde00) {
            getLoaderManager().restartLoader(56576, null, this);
        }
    }

    /**
     * Sets sortClause from the stored order here so it exists before the loader first runs;
     * onResume checks it again later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        sortClause = "end_date " + AppPreferences.getInstance(getActivity())
                .getLogSortOrder();
    }

    /**
     * Inflates the log menu and attaches a SearchView built in code as the search item's action
     * view; both typing and submitting go through applyQuery.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.log, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = new SearchView(getActivity());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return applyQuery(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return applyQuery(newText);
            }

            // Treats an empty query as no filter and restarts the loader only when the filter
            // really changes. For example, going from "car" to "" sets searchText to null and
            // reloads all trips, while getting "car" twice in a row reloads only once. It always
            // returns true, so the event counts as handled.
            private boolean applyQuery(String query) {
                if (TextUtils.isEmpty(query)) {
                    query = null;
                }
                if (searchText == null && query == null) {
                    // Return if both are null
                    return true;
                }
                if (searchText == null || !searchText.equals(query)) {
                    searchText = query;
                    getLoaderManager().restartLoader(56576, null, LogbookFragment.this);
                    return true;
                }
                return true;
            }
        });
        searchItem.setActionView(searchView);
    }

    /**
     * Handles the menu items. Save on USB first passes a storage permission check and then falls
     * through to the export path it shares with share.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_search_addresses) {
            SearchAddressesDialog dialog = new SearchAddressesDialog();
            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Starts the reverse geocoding for all trips without an address once the user
                    // confirms.
                    new AddressLookupTask().execute();
                }
            });
            dialog.show(getFragmentManager(), null);
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            DeleteOptionsDialog dialog = new DeleteOptionsDialog();
            // The delete dialog passes its single-choice list to this listener. Picking an option
            // therefore dismisses the dialog and deletes at once, with which being the option
            // index: 0 deletes everything, any other index only exported trips.
            dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    new DeleteLogbookTask().execute(which);
                }
            });
            dialog.show(getFragmentManager(), null);
            return true;
        } else if (item.getItemId() == R.id.action_save_on_usb) {
            // Without write permission the system request is shown and the method returns, so the
            // format dialog does not open on this tap; the item has to be picked again after
            // granting.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        119);
                return true;
            }
        }

        if (item.getItemId() == R.id.action_save_on_usb || item.getItemId() == R.id.action_share) {
            // One-element array so the anonymous listeners can change the chosen format index; it
            // starts at 0, the dialog's preselected item.
            final int[] chosenFormat = {0};
            ExportFormatDialog dialog = new ExportFormatDialog();
            // Receives clicks on the format list and only records the index; the export itself
            // starts from the buttons.
            dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    chosenFormat[0] = which;
                }
            });
            // The All (positive) and Only new (neutral) buttons share this listener. The task gets
            // the format index, the menu item id that decides between save and share, and 56780
            // for all trips or 56781 for unexported ones only.
            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ExportTripsTask exportTripsTask = new ExportTripsTask();
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        exportTripsTask.execute(chosenFormat[0], item.getItemId(), 56780);
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        exportTripsTask.execute(chosenFormat[0], item.getItemId(), 56781);
                    }
                }
            });
            dialog.show(getFragmentManager(), null);
            return true;
        } else if (item.getItemId() == R.id.action_reverse_sort_order) {
            AppPreferences preferences = AppPreferences.getInstance(getActivity());
            SortOrder newOrder;
            // Flips the order based on the current clause: anything not ending in DESC becomes
            // DESC. The new order is stored in the preferences, so onResume's check agrees with
            // sortClause and does not reload a second time.
            if (sortClause.endsWith("DESC")) {
                sortClause = "end_date ASC";
                newOrder = SortOrder.ASC;
            } else {
                sortClause = "end_date DESC";
                newOrder = SortOrder.DESC;
            }
            preferences.setLogSortOrder(newOrder);
            getLoaderManager().restartLoader(56576, null, this);
            return true;
        }
        return false;
    }

    /**
     * Picks up a sort order changed elsewhere in the preferences. If sortClause does not end with
     * the stored order's name (e.g. "end_date ASC" against DESC), the clause is rebuilt and the
     * list reloaded.
     */
    @Override
    public void onResume() {
        super.onResume();

        // If order has changed, refresh the loader
        if (sortClause == null || !sortClause.endsWith(
                AppPreferences.getInstance(getActivity()).getLogSortOrder().name())) {
            sortClause = "end_date " + AppPreferences.getInstance(getActivity())
                    .getLogSortOrder();
            getLoaderManager().restartLoader(56576, null, this);
        }

        // Sets the message the list shows when the cursor has no rows.
        setEmptyText(getString(R.string.nothing_in_logbook));
    }

    /**
     * Fills in missing start and destination addresses by reverse geocoding each trip's stored
     * coordinates, then reports success or failure to the user.
     */
    private class AddressLookupTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialogFragment progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialogFragment.newInstance(R.string.please_wait);
            progressDialog.show(getFragmentManager(), null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();

            if (!result) {
                InfoDialog.newInstance(R.string.error, R.string.failed_to_search_addresses).show(
                        getFragmentManager(), null);
            } else {
                Toast.makeText(getActivity(), R.string.finished_address_search,
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            boolean success = true;

            // Extract new addresses, update trip entries
            Cursor result = null;
            try {
                result = getActivity().getContentResolver().query(
                        TripContentProvider.CONTENT_URI,
                        new String[] {
                                "_id", "start_address",
                                "start_latitude", "start_longitude",
                                "destination_address", "destination_latitude",
                                "destination_longitude" },
                        null, null, null);
                // Each trip row is checked on its own. An address is looked up only when its
                // column is null, and rows with both addresses set are not written.
                if (result != null) {
                    while (result.moveToNext()) {
                        String startAddress = null;
                        String destinationAddress = null;
                        boolean update = false;

                        if (result.isNull(result.getColumnIndex("start_address"))) {
                            update = true;
                            startAddress = LocationFormat.reverseGeocode(getActivity(),
                                    result.getDouble(
                                            result.getColumnIndex("start_latitude")),
                                    result.getDouble(
                                            result.getColumnIndex("start_longitude")));
                        }

                        if (result.isNull(
                                result.getColumnIndex("destination_address"))) {
                            update = true;
                            destinationAddress = LocationFormat.reverseGeocode(getActivity(),
                                    result.getDouble(
                                            result.getColumnIndex("destination_latitude")),
                                    result.getDouble(
                                            result.getColumnIndex("destination_longitude")));
                        }

                        // Only non-null lookup results are put into the values, so an address the
                        // geocoder could not find stays null and is tried again on the next run.
                        if (update) {
                            ContentValues values = new ContentValues();
                            if (startAddress != null) {
                                values.put("start_address", startAddress);
                            }
                            if (destinationAddress != null) {
                                values.put("destination_address", destinationAddress);
                            }
                            Uri uri = Uri.parse(TripContentProvider.CONTENT_URI + "/" + result
                                    .getLong(result.getColumnIndex("_id")));
                            getActivity().getContentResolver().update(uri, values, null, null);
                        }
                    }
                    result.close();
                }
            } catch (Exception e) {
                // Any exception stops the whole loop; rows updated before it keep their new
                // addresses. The cursor is closed here because the normal close above was skipped.
                LocationFormat.logError("Error looking up addresses in logbook.", e);
                if (result != null) {
                    result.close();
                }
                success = false;
            }

            return success;
        }
    }

    /**
     * Deletes trips through the content provider in the background and reloads the list on
     * success. Its single parameter is the option index from DeleteOptionsDialog: 0 deletes every
     * trip, any other value only rows with exported = 1.
     */
    private class DeleteLogbookTask extends AsyncTask<Integer, Void, Boolean> {

        private ProgressDialogFragment progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialogFragment.newInstance(R.string.please_wait);
            progressDialog.show(getFragmentManager(), null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();

            if (!result) {
                InfoDialog.newInstance(R.string.error, R.string.failed_to_delete).show(
                        getFragmentManager(), null);
            } else {
                // The list is reloaded explicitly after a successful delete, before the toast
                // confirms it.
                getLoaderManager().restartLoader(56576, null, LogbookFragment.this);
                Toast.makeText(getActivity(), R.string.logbook_deleted,
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... param) {
            boolean success = true;
            try {
                String where = null;
                // Delete exported trips only
                if (param[0] != 0) {
                    where = "exported = 1";
                }
                // Erase logbook
                getActivity().getContentResolver().delete(
                        TripContentProvider.CONTENT_URI, where, null);
            } catch (Exception e) {
                LocationFormat.logInfo("Error occurred while erasing logbook: " + e.getMessage());
                success = false;
            }
            return success;
        }
    }

    /**
     * Writes the trips into a file in the chosen format, then either copies it to downloads or
     * shares it. Its parameters are, in order, the format index (0 CSV, 1 Excel, anything else
     * HTML), the menu item id and the scope code.
     */
    private class ExportTripsTask
            extends AsyncTask<Integer, Void, TripExporter.ExportResult> {

        private ProgressDialogFragment progressDialog;

        /**
         * Menu item id copied from the parameters in doInBackground and read in onPostExecute,
         * which AsyncTask runs afterwards on the UI thread, to choose between save and share.
         */
        private int action;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialogFragment.newInstance(R.string.please_wait);
            progressDialog.show(getFragmentManager(), null);
        }

        @Override
        protected void onPostExecute(TripExporter.ExportResult result) {
            progressDialog.dismiss();

            // A null result means the export failed, so neither saving nor sharing happens.
            if (result == null) {
                InfoDialog.newInstance(R.string.error, R.string.failed_to_prepare_file).show(
                        getFragmentManager(), null);
            } else {
                if (action == R.id.action_save_on_usb) {
                    // The file goes to a second task, which copies it to downloads and then
                    // deletes the original.
                    new SaveToDownloadsTask().execute(result.getFile().getAbsolutePath());
                } else if (action == R.id.action_share) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType(result.getMimeType());
                    // Lets the receiving app open the FileProvider content URI of the exported
                    // file.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.my_trips));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.my_trips_are_attached));
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(getActivity(),
                                    "eu.ralnevia.apps.android.mlb.fileprovider",
                                    result.getFile()));
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                }
            }
        }

        @Override
        protected TripExporter.ExportResult doInBackground(Integer... param) {
            TripExporter.ExportResult result = null;

            action = param[1];

            // Run export
            Cursor reportCursor = null;
            // Only IOException is caught here, and it leaves result null. The cursor is closed in
            // every case.
            try {
                String selection = null;
                // Scope 56781 limits the export to trips not yet exported; 56780 exports all of
                // them. Both use the list's current sort order.
                if (param[2] == 56781) {
                    selection = "exported = 0";
                }
                reportCursor = getActivity().getContentResolver().query(
                        TripContentProvider.CONTENT_URI,
                        TripDatabase.columnNames, selection, null, sortClause);

                // Do export to file format
                TripExporter exporter;
                if (param[0] == 0) {
                    exporter = new CsvExporter(getActivity());
                } else if (param[0] == 1) {
                    exporter = new ExcelExporter(getActivity());
                } else {
                    exporter = new HtmlExporter(getActivity());
                }
                result = exporter.exportTrips(reportCursor);
            } catch (IOException e) {
                LocationFormat.logInfo("Failed to export file: " + e.getMessage());
            } finally {
                if (reportCursor != null) {
                    reportCursor.close();
                }
            }

            // Nothing was written, so no trip counts as exported
            if (result == null) {
                return null;
            }

            // Tag all as exported
            try {
                // After any successful export, every trip still marked exported = 0 is set to 1,
                // whether the scope was all or only new. A failure here is only logged, and the
                // export result is still returned.
                ContentValues values = new ContentValues();
                values.put("exported", 1);
                getActivity().getContentResolver().update(TripContentProvider.CONTENT_URI,
                        values, "exported = ?",
                        new String[] {"0"});
            } catch (Exception e) {
                LocationFormat.logInfo("Could not tag trips as exported: " + e.getMessage());
            }

            return result;
        }
    }

    /**
     * Copies the exported file into the public downloads folder, creating the folder if needed. It
     * returns a display path such as /Download/trips.csv, or null on failure.
     */
    private class SaveToDownloadsTask extends AsyncTask<String, Void, String> {

        private ProgressDialogFragment progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialogFragment.newInstance(R.string.please_wait);
            progressDialog.show(getFragmentManager(), null);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result == null) {
                InfoDialog.newInstance(R.string.error, R.string.failed_to_save_file).show(
                        getFragmentManager(), null);
            } else {
                // The logbook_saved_to string is formatted with the path and parsed as HTML before
                // it is shown.
                Toast
                        .makeText(getActivity(),
                                Html.fromHtml(String.format(getString(R.string.logbook_saved_to),
                                        result)), Toast.LENGTH_LONG)
                        .show();
            }
        }

        @Override
        protected String doInBackground(String... fileName) {
            // Store in external public storage
            String savedPath = null;

            File reportFile = new File(fileName[0]);
            FileInputStream fis = null;
            FileOutputStream fos = null;

            try {
                if (!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .exists()) {
                    Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            .mkdirs();
                }

                File outputFile = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        reportFile.getName());

                fis = new FileInputStream(reportFile);
                // Overwrites any earlier file with the same name instead of appending to it.
                fos = new FileOutputStream(outputFile, false);
                // Copies in 255-byte chunks until read returns -1 at end of file.
                byte[] buffer = new byte[255];
                int length;
                while ((length = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }

                // Builds the path from the folder's own name and the file name only, not the full
                // storage path, for the message shown in the toast.
                savedPath = System.getProperty("file.separator") +
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                .getName()
                        + System.getProperty("file.separator") + reportFile.getName();
            } catch (Exception e) {
                LocationFormat.logInfo("Failed to store file to external storage: " + e.getMessage());
            } finally {
                // Clean up
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }

                // The cache file is deleted in every case, including a failed copy, so after an
                // error the export has to be run again.
                if (!reportFile.delete()) {
                    LocationFormat.logInfo("Could not delete cache file, this may eventually clog up storage.");
                }
            }

            return savedPath;
        }
    }

    /**
     * Offers the delete options as a single-choice list. Choosing an item calls the negative
     * listener with its index, and Cancel only closes the dialog.
     */
    public static class DeleteOptionsDialog extends ChoiceDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.delete);

            builder.setSingleChoiceItems(R.array.delete_options, 0, negativeListener);

            builder.setNegativeButton(R.string.cancel, null);

            return builder.create();
        }
    }

    /**
     * Asks for confirmation; only the Yes button calls the positive listener.
     */
    public static class SearchAddressesDialog extends ChoiceDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.search_addresses);

            builder.setMessage(R.string.start_searching_addresses);

            builder.setPositiveButton(R.string.yes, positiveListener);
            builder.setNegativeButton(R.string.no, null);

            return builder.create();
        }
    }

    /**
     * List clicks go to the negative listener as a format index, preselected at 0. All and Only
     * new both go to the positive listener, which tells them apart by the button constant.
     */
    public static class ExportFormatDialog extends ChoiceDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.file_format);

            builder.setSingleChoiceItems(R.array.export_formats, 0, negativeListener);

            builder.setPositiveButton(R.string.all, positiveListener);
            builder.setNeutralButton(R.string.only_new, positiveListener);
            builder.setNegativeButton(R.string.cancel, null);

            return builder.create();
        }
    }
}
