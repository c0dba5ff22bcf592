/*
 * Supplies autocomplete suggestions fetched over HTTP as the user types. The filter's
 * performFiltering, which Filter runs off the UI thread, shows the optional progress bar, builds
 * the request URL, runs DownloadOptionsTask and blocks until its list comes back. publishResults
 * then swaps that list into options and appends new entries to the caller's initialOptions. The
 * spinner helpers post to the UI thread so the filter thread can call them.
 */
package app.rules.adapter;

import app.support.AppLog;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavotec.pireminder.model.CustomFormAttribute;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.api.ApiResponseHandler;
import app.api.ApiClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * The visible list is the downloaded options. getCount, getItem and getValue read options, not
 * the ArrayAdapter's own storage.
 */
public class OptionsAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    Activity activity;
    /**
     * Shared by all downloads. Each new request first cancels the requests still pending for the
     * activity, so an older query still in flight is dropped.
     */
    private ApiClient client = new ApiClient();
    /**
     * Current suggestions. publishResults replaces this list as a whole rather than editing it.
     */
    private ArrayList<CustomFormAttribute.Option> options = new ArrayList<CustomFormAttribute.Option>();
    private String url;
    /**
     * The caller's list, not a copy. publishResults appends each downloaded option the list does
     * not already contain, compared with Option.equals, so the caller ends up with the union of
     * all results.
     */
    private List<CustomFormAttribute.Option> initialOptions;
    private ProgressBar progressBar;
    /**
     * Optional extra value, read on every filtering pass. When it is non-empty it is URL-encoded
     * as UTF-8 and appended as a value parameter.
     */
    public String queryValue;
    
    private static final String TAG = "OptionsAutoCompleteAdapter";

    public OptionsAutoCompleteAdapter(Activity activity, int resource, String url, ArrayList<CustomFormAttribute.Option> initialValues) {
        super(activity, resource);
        this.activity = activity;
        this.url = url;
        this.initialOptions = initialValues;
    }

    /**
     * Posts to the UI thread because performFiltering calls it from a worker thread. A null
     * progress bar makes it do nothing.
     */
    private void hideSpinner() {
        try{
            if(progressBar != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
        } catch (Exception e){
            AppLog.error(TAG, e.getMessage());
        }
    }

    private void showSpinner() {
        try{
            if(progressBar != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
        } catch (Exception e){
            AppLog.error(TAG, e.getMessage());
        }
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Filter getFilter() {
        Filter myFilter = new Filter() {
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint returns results with null values and a count of 0, so
                // publishResults keeps the old options and invalidates the list.
                if (constraint != null) {
                    showSpinner();
                    ArrayList<CustomFormAttribute.Option> downloaded = new ArrayList<CustomFormAttribute.Option>();
                    try {
                        String actualUrl = url;
                        // The separator depends on the base URL: a base of /options becomes
                        // /options?value=..., while /options?type=1 becomes
                        // /options?type=1&value=.... The typed text itself is sent separately as
                        // the q parameter.
                        if(queryValue != null && !queryValue.isEmpty()) {
                            actualUrl = actualUrl + (actualUrl.contains("?")? '&':'?') + "value=" + URLEncoder.encode(queryValue, "UTF-8");
                        }
                        DownloadOptionsTask downloadOptionsTask = new DownloadOptionsTask(actualUrl);
                        // get() blocks the filter thread until the task returns its list. If it
                        // throws, the error is logged and empty results are returned.
                        downloaded = downloadOptionsTask.execute(constraint.toString()).get();
                    } catch (Exception e) {
                        AppLog.errorWithThrowable(TAG, "DownloadOptions filter failed", e);
                    }
                    // Reached after both success and failure of the download, so the spinner is
                    // hidden either way.
                    hideSpinner();
                    filterResults.values = downloaded;
                    filterResults.count = downloaded.size();
                }
                return filterResults;
            }

            protected void publishResults(CharSequence contraint, FilterResults results) {
                // Null values only come from a null constraint. A failed download still yields an
                // empty list, and that empty list replaces options.
                if (results != null && results.values != null) {
                    options = (ArrayList<CustomFormAttribute.Option>) results.values;
                }
                // Only non-empty results are merged into initialOptions and announced with
                // notifyDataSetChanged; an empty result calls notifyDataSetInvalidated instead.
                if (results != null && results.count > 0) {
                    for(CustomFormAttribute.Option option : (ArrayList<CustomFormAttribute.Option>)results.values) {
                        if(!initialOptions.contains(option)) {
                            initialOptions.add(option);
                        }
                    }
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };

        return myFilter;
    }

    @Override
    public String getItem(int position) {
        // Returns the label the text field shows; getValue returns the value stored at the same
        // position.
        return options.get(position).getLabel();
    }

    public String getValue(int position) {
        return options.get(position).getValue();
    }

    /**
     * Without a progress bar, the spinner helpers do nothing.
     */
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }


    /**
     * A new task is created for each filter pass. The filter calls get() on it, so the list
     * doInBackground returns becomes the filter results.
     */
    private class DownloadOptionsTask extends AsyncTask<String, Void, ArrayList<CustomFormAttribute.Option>> {

        private String url;

        public DownloadOptionsTask(String url) {
            this.url = url;
        }

        @Override
        protected ArrayList<CustomFormAttribute.Option> doInBackground(String... queries) {
            final ArrayList<CustomFormAttribute.Option> results = new ArrayList<CustomFormAttribute.Option>();
            final RequestParams params = new RequestParams();
            // The typed constraint is sent as q; any value parameter is already part of the URL.
            params.put("q", queries[0]);
            client.cancelRequests(activity, true);
            client.get(activity, url, params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray res) {
                    try {
                        Gson gson = new Gson();
                        // Gson parses the JSON array into Option objects through a TypeToken. A
                        // parse failure is logged and leaves the list as it was.
                        results.addAll((ArrayList<CustomFormAttribute.Option>) gson.fromJson(res.toString(), new TypeToken<List<CustomFormAttribute.Option>>() {
                        }.getType()));
                    } catch (Exception e) {
                        AppLog.errorWithThrowable(TAG, "JSONError DownloadOptions update sync", e);
                    }
                }
            });
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<CustomFormAttribute.Option> results) {
        }
    }
}
