/*
 * Backs a multi-select option list whose filter narrows the visible options, either by matching
 * labels locally or by asking a server, while row clicks toggle values in selectedValues.
 * allOptions is the list handed to the constructor, and every option a server search returns is
 * added to it. visibleOptions is what getCount, getItem and getView read. performFiltering runs on
 * the filter's worker thread and shares allOptions and selectedValues with the click handler under
 * the adapter's own monitor; publishResults then rebuilds visibleOptions on the UI thread. A
 * progress bar given to setProgressBar is shown while a filter pass runs.
 */
package app.rules.adapter;

import app.support.AppLog;
import app.support.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.CustomFormAttribute;
import com.quavotec.pireminder.model.CustomFormAttribute.Option;

import app.api.ApiResponseHandler;
import app.api.ApiClient;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;
import app.ui.CircleTransform;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter is itself the click listener for every row and checkbox, and the clicked option
 * travels in the view's tag.
 */
public class OptionAdapter extends ArrayAdapter<Option> implements View.OnClickListener {

    private static final String TAG = "OptionAdapter";
    private LayoutInflater inflater;
    /**
     * Options currently listed; count and items come from here rather than from the ArrayAdapter's
     * own list.
     */
    private ArrayList<Option> visibleOptions = new ArrayList<>();
    /**
     * Same list object that is passed to the constructor and the ArrayAdapter, so options added
     * here also reach the superclass's list.
     */
    private ArrayList<Option> allOptions = new ArrayList<>();
    private Activity activity;
    /**
     * Values, not options, that the user has ticked; getView reads them to check boxes and server
     * searches send them as the value parameter.
     */
    public ArrayList<String> selectedValues = new ArrayList<>();
    private int layoutResource;
    private ApiClient httpClient = new ApiClient();
    private ProgressBar progressBar;
    /**
     * Search endpoint; when it is blank, filtering runs locally over allOptions.
     */
    private String url;
    Filter filter = new Filter() {

        @Override
        public String convertResultToString(Object resultValue) {
            return resultValue.toString();
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {

            ArrayList<CustomFormAttribute.Option> suggestions = new ArrayList<>();
            // A null constraint yields empty results, which publishResults treats as a reset to
            // all options.
            if (constraint != null) {
                suggestions.clear();
                // This runs on the filter's worker thread, so showProgress and hideProgress post
                // their changes to the UI thread.
                showProgress();
                if (StringUtils.isBlank(url)) {
                    synchronized (OptionAdapter.this) {
                        // Case-insensitive substring match on labels; because the size check
                        // follows each add, the loop stops at ten suggestions.
                        for (Option option : allOptions) {
                            if (option.getLabel().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                suggestions.add(option);
                            }
                            if (suggestions.size() > 9)
                                break;
                        }
                    }
                } else {
                    try {
                        // With url "opts?k=v" and selected values "a b" and "c", the request
                        // becomes "opts?k=v&value=a%20b,c": '&' is chosen because a query already
                        // exists, and commas stay unescaped because Uri.encode is told to allow
                        // them.
                        String requestUrl = url;
                        synchronized (OptionAdapter.this) {
                            if (!selectedValues.isEmpty()) {
                                requestUrl += (requestUrl.contains("?") ? '&' : '?');
                                requestUrl += "value=" + Uri.encode(TextUtils.join(",", selectedValues), ",");
                            }
                        }
                        // Blocks this worker thread on get until the task returns; any exception
                        // leaves suggestions as the empty list created above.
                        suggestions = new FetchOptionsTask(requestUrl).execute(constraint.toString())
                                .get();
                    } catch (Exception ignored) {
                    }
                }
                hideProgress();

                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            ArrayList<Option> resultList = (ArrayList<Option>) results.values;
            ArrayList<Option> filteredList = new ArrayList<>();
            // An empty constraint is accepted here only when url is non-null, so a server-backed
            // list takes even an empty query's results; otherwise all options come back. Each
            // result is also merged into allOptions unless an equal option is already there.
            if (resultList != null && constraint != null && (!constraint.toString().isEmpty() || url != null)) {
                visibleOptions.clear();
                for (Object object : resultList) {
                    filteredList.add((Option) object);
                }
                for (Option common : filteredList) {
                    visibleOptions.add(common);
                    if (!allOptions.contains(common)) {
                        synchronized (OptionAdapter.this) {
                            allOptions.add(common);
                        }
                    }
                }
            } else {
                // resetOptions copies allOptions, which includes options merged from earlier
                // server results.
                resetOptions();
            }
            // For a server-backed list with an empty query, selected values are pinned to the top.
            // The probe carries only a value, so indexOf and contains match only when Option's
            // equals treats it as equal. Each hit is inserted at index 0, so selected values "a"
            // then "b" end up as b, a, followed by the rest.
            if (url != null && (constraint == null || constraint.toString().isEmpty())) {
                for (String opVal : selectedValues) {
                    CustomFormAttribute.Option op = new CustomFormAttribute.Option();
                    op.setValue(opVal);
                    int idx = allOptions.indexOf(op);
                    if (idx > -1 && !visibleOptions.contains(op)) {
                        visibleOptions.add(0, allOptions.get(idx));
                    }
                }
            }
            notifyDataSetChanged();
        }
    };

    /**
     * values is kept as allOptions itself and visibleOptions starts as a shallow clone, so
     * narrowing the visible list never shrinks the source list.
     */
    public OptionAdapter(Activity activity, int layoutResource, ArrayList<Option> values, String url) {

        super(activity, layoutResource, values);
        this.activity = activity;
        this.layoutResource = layoutResource;
        this.allOptions = values;
        this.visibleOptions = (ArrayList<Option>) values.clone();
        this.url = url;
        // Each instance uses the inflater of its own activity.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Posts to the UI thread because it is called from the filter's worker thread; failures are
     * only logged.
     */
    private void hideProgress() {
        try {
            if (progressBar != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception e) {
            AppLog.error(TAG, e.getMessage());
        }
    }

    /**
     * Counterpart of hideProgress, with the same posting to the UI thread and the same logging of
     * failures.
     */
    private void showProgress() {
        try {
            if (progressBar != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
            }
        } catch (Exception e) {
            AppLog.error(TAG, e.getMessage());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reused rows are rebound fully: every view below is set in each branch for the current
        // option.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, null);
        }

        final Option option = getItem(position);
        ImageView personImage = (ImageView) convertView.findViewById(R.id.option_image);
        TextView optionName = (TextView) convertView.findViewById(R.id.option_label);
        TextView optionDesc = (TextView) convertView.findViewById(R.id.option_desc);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
        // The checkbox mirrors whether the option's value is in selectedValues. Both it and the
        // row carry the option as tag so onClick can find it.
        checkBox.setChecked(selectedValues.contains(option.getValue()));
        checkBox.setOnClickListener(this);
        checkBox.setTag(option);
        convertView.setOnClickListener(this);
        convertView.setTag(option);

        optionName.setText(option.getLabel());
        if (StringUtils.hasText(option.getDescription())) {
            optionDesc.setVisibility(View.VISIBLE);
            optionDesc.setText(option.getDescription());
        } else {
            optionDesc.setVisibility(View.GONE);
        }
        // A photo URL is loaded through Picasso and cropped by CircleTransform; if building the
        // request throws, the image is hidden instead.
        if (option.getPhotoUrl() != null) {
            try {
                personImage.setVisibility(View.VISIBLE);
                com.squareup.picasso.Picasso.get()
                        .load(Uri.parse(option.getPhotoUrl()))
                        .transform(new CircleTransform())
                        .into(personImage);
            } catch (Exception e) {
                personImage.setVisibility(View.GONE);
            }
        } else {
            personImage.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return visibleOptions.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public void onClick(View v) {
        /* Get the selected option from the tag property */
        Option option = (Option) v.getTag();
        // Views without an option tag are ignored.
        if (option == null) return;
        synchronized (this) {
            // A row click toggles the value and redraws so the checkbox follows. A checkbox click
            // has already flipped the box, so its new checked state decides whether to add or
            // remove, and no redraw is needed.
            if (v.getId() != R.id.checkbox) {
                if (selectedValues.contains(option.getValue())) {
                    selectedValues.remove(option.getValue());
                } else {
                    selectedValues.add(option.getValue());
                }
                notifyDataSetChanged();
            } else {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    selectedValues.add(option.getValue());
                } else {
                    selectedValues.remove(option.getValue());
                }
            }
        }
    }

    /**
     * Restores every known option, including those merged from server results; it does not call
     * notifyDataSetChanged itself.
     */
    public void resetOptions() {
        visibleOptions.clear();
        visibleOptions.addAll(allOptions);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Option getItem(int position) {
        return visibleOptions.get(position);
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Fetches options for one query from the given url. performFiltering takes the result through
     * get, so onPostExecute does nothing.
     */
    private class FetchOptionsTask extends AsyncTask<String, Void, ArrayList<Option>> {

        private String url;

        public FetchOptionsTask(String url) {
            this.url = url;
        }

        @Override
        protected ArrayList<Option> doInBackground(String... q) {

            final ArrayList<Option> data = new ArrayList<>();
            RequestParams params = new RequestParams();
            // The query text is sent as parameter q, after the client is asked to cancel requests
            // tied to this activity.
            params.put("q", q[0]);
            httpClient.cancelRequests(activity, true);
            httpClient.get(activity, url, params,
                    new ApiResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                                   org.json.JSONArray responseBody) {
                            try {
                                // Gson maps the JSON array to Option objects; a parse failure is
                                // logged and adds nothing to data.
                                ArrayList<Option> options =
                                        new Gson().fromJson(responseBody.toString(), new TypeToken<List<Option>>() {
                                        }.getType());
                                data.addAll(options);
                            } catch (Exception e) {
                                AppLog.errorWithThrowable(TAG, "JSONError DownloadOptions update sync", e);
                            }

                        }

                        // Both failure overloads log the body and defer to the base handler;
                        // neither adds to data.
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                                   Throwable error, JSONObject errorResponse) {
                            AppLog.error(TAG, "DownloadOptions error resp: " + errorResponse.toString());
                            super.onFailure(statusCode, headers, error, errorResponse);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                                  String responseBody, Throwable error) {
                            AppLog.error(TAG, "DownloadOptions error resp: " + responseBody);
                            super.onFailure(statusCode, headers, responseBody, error);
                        }
                    }
            );
            return data;
        }

        @Override
        protected void onPostExecute(ArrayList<Option> result) {
        }
    }
}
