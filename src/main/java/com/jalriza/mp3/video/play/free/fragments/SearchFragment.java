/*
 * Runs a text search against a remote API and shows the parsed results in a RecyclerView. search
 * starts a SearchTask, cancelling any earlier one; the task shows a progress bar, fetches the
 * response off the main thread, then parses it and installs a new adapter. The host must be a
 * MainActivity that implements ItemListener, and download state changes come back through
 * onItemToggled, which marks the matching row in the adapter.
 */
package com.jalriza.mp3.video.play.free.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalriza.mp3.video.play.free.R;
import com.jalriza.mp3.video.play.free.activities.MainActivity;
import com.jalriza.mp3.video.play.free.adapter.SearchResultsAdapter;
import com.jalriza.mp3.video.play.free.download.ApiRequest;
import com.jalriza.mp3.video.play.free.download.SearchResultParser;
import com.jalriza.mp3.video.play.free.listeners.ItemListener;
import com.jalriza.mp3.video.play.free.models.Config;
import com.jalriza.mp3.video.play.free.models.SearchedItem;
import com.jalriza.mp3.video.play.free.utils.ApiUrls;

import java.util.ArrayList;

public class SearchFragment extends BaseMediaFragment {

    /**
     * Static, so the value read from the config in onCreate is shared by every instance.
     */
    public static int nativeAdViewCount = 5;
    public static int defaultAdInterval = 2;
    /**
     * Replaced in onCreate with the unit id from the stored config.
     */
    private static String nativeAdUnitId = "ca-app-pub-0000000000000000/0000000000";
    private RecyclerView recyclerView;
    private ArrayList<SearchedItem> results;
    private ArrayList<Object> items;
    private SearchResultsAdapter adapter;
    private ProgressBar progressBar;
    private ImageView searchIcon;
    /**
     * Saved in onAttach and later cast to MainActivity to find the progress bar.
     */
    private Context context;
    /**
     * Only one search runs at a time; a new search or onDestroy cancels this one.
     */
    private SearchTask searchTask;
    Config config;



    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    /**
     * Reads ad settings from Config.fromSP and copies the view count and unit id into the static
     * fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get reference to config for ads settings
        config = Config.fromSP(getActivity());

        // get ads view id interval
        nativeAdViewCount = config.getNativeAd().getViewCount();

        // get ads unit id
        nativeAdUnitId = config.getNativeAd().getUnitId();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SearchFragment() {
    }


    /**
     * Change animations are turned off so notifyItemChanged in onItemToggled redraws a row without
     * the default fade.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_search_videos);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        return view;
    }

    /**
     * With no network, only the connection status is shown and any running search keeps going.
     */
    @Override
    public void search(String query) {
        if (ApiRequest.isNetworkAvailable(getActivity())) {
            // cancel(true) may interrupt the background request, and a cancelled AsyncTask does
            // not call onPostExecute, so the older result never replaces the newer one.
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            searchTask = new SearchTask(query);
            searchTask.execute();
        }  else {
            ApiRequest.showConnectionStatus(getActivity(), false);
        }
    }


    // show layout in loading state
    private void setLoading(boolean isLoading) {
        // Needs progressBar and searchIcon, which only SearchTask.onPreExecute assigns, so it must
        // not run before a search has started. Leaving the loading state does not make the search
        // icon visible again.
        if (isLoading) {
            recyclerView.setVisibility(View.INVISIBLE);
            searchIcon.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    // A search still running when the screen goes would post its result to a detached fragment
    @Override
    public void onDestroy() {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onItemToggled(int position, boolean isDownloading) {
        super.onItemToggled(position, isDownloading);
        // update downloading state
        adapter.setItemDownloading(position, isDownloading);
        // Needs an adapter, so it only works after a search has shown results.
        adapter.notifyItemChanged(position);
    }



    /**
     * Returns the raw response body from doInBackground, or null when the request got no response.
     */
    class SearchTask extends AsyncTask<Void, Void, String> {

        private String query;

        SearchTask(String query) {
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both views belong to the activity's layout rather than the fragment's, so they are
            // looked up on each run.
            progressBar = (ProgressBar) ((MainActivity) context).findViewById(R.id.search_progress_bar);
            progressBar.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(getActivity(), R.color.colorPrimary),
                    PorterDuff.Mode.MULTIPLY);
            searchIcon = (ImageView) getActivity().findViewById(R.id.search_icon_large);
            setLoading(true);
        }

        @Override
        protected String doInBackground(Void... params) {
            ApiRequest apiRequest = new ApiRequest(ApiUrls.buildSearchUrl(query));
            // A null return makes showResults show a connection error and leave the loading state.
            return (apiRequest.hasResponse()) ? apiRequest.getResponseBody() : null;
        }

        @Override
        protected void onPostExecute(String response) {
            showResults(response);
        }

        protected void showResults(String response) {
            super.onPostExecute(response);

            // The error toast is shown and the previous adapter, if any, stays in place.
            if (response == null) {
                Toast.makeText(getActivity(), getString(R.string.error_connecting_to_server), Toast.LENGTH_SHORT).show();
                setLoading(false);
                return;
            }

            SearchResultParser parser = new SearchResultParser((MainActivity) getActivity());
            // An empty parse result still installs an empty adapter after the "nothing found"
            // toast.
            results = parser.parseSearchResults(response);

            if (results.isEmpty()) {
                Toast.makeText(getActivity(), getString(R.string.nothing_found), Toast.LENGTH_SHORT).show();
            }

            // Results are copied into a list of Object, which is the form SearchResultsAdapter
            // takes.
            items = new ArrayList<>();
            items.addAll(results);

            adapter = new SearchResultsAdapter(items);
            adapter.setListener((ItemListener) getActivity());

            // The adapter was just created, so this check always passes and the loading state
            // always ends here.
            if (adapter != null) {
                recyclerView.setAdapter(adapter);
                setLoading(false);
            }
        }
    }
}
