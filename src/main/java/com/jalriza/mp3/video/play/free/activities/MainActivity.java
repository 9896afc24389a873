/*
 * Hosts a two-page pager (search results and downloaded files), a bottom sheet, and a music
 * controller that drives one MusicPlaylist. A query typed in the field goes to the search page's
 * fragment. Starting a download remembers the results adapter and row, then creates a
 * DownloadController with this activity as its callback; its loading, error and finish calls
 * update that same row and the two fragments. A finished download is saved as a row of
 * ExistingFileChecker, and the downloads page reloads that type. The update checker runs only
 * between onResume and onPause.
 */
package com.jalriza.mp3.video.play.free.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jalriza.mp3.video.play.free.R;
import com.jalriza.mp3.video.play.free.adapter.SearchResultsAdapter;
import com.jalriza.mp3.video.play.free.adapter.SectionsPagerAdapter;
import com.jalriza.mp3.video.play.free.download.DownloadController;
import com.jalriza.mp3.video.play.free.fragments.DownloadsFragment;
import com.jalriza.mp3.video.play.free.fragments.SearchFragment;
import com.jalriza.mp3.video.play.free.listeners.ItemListener;
import com.jalriza.mp3.video.play.free.media.MusicController;
import com.jalriza.mp3.video.play.free.media.MusicPlaylist;
import com.jalriza.mp3.video.play.free.models.Config;
import com.jalriza.mp3.video.play.free.models.DownloadedFile;
import com.jalriza.mp3.video.play.free.models.SearchedItem;
import com.jalriza.mp3.video.play.free.models.YoutubeStream;
import com.jalriza.mp3.video.play.free.tasks.CleanupFilesTask;
import com.jalriza.mp3.video.play.free.tasks.ExistingFileChecker;
import com.jalriza.mp3.video.play.free.utils.ApiUrls;
import com.jalriza.mp3.video.play.free.utils.AppConfigHelper;
import com.jalriza.mp3.video.play.free.utils.DonutProgress;
import com.jalriza.mp3.video.play.free.utils.UpdateChecker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

/**
 * Main screen: a search page and a downloads page in a pager, the format sheet of a chosen result
 * and the music controller of downloaded songs.
 */
public class MainActivity extends LocalizedActivity implements ItemListener, DownloadController.DownloadCallback {

    /**
     * Page indexes match the order the fragments are added in onCreate: search first, then
     * downloads.
     */
    private static final int SEARCH_PAGE = 0;
    private static final int DOWNLOADS_PAGE = 1;
    /**
     * Menu ids start at 1, so neither equals Menu.NONE, which is 0.
     */
    private static final int MENU_MEDIA_MODE = 1;
    private static final int MENU_CONTACT = 2;

    public BottomSheetBehavior bottomSheetBehavior;
    public MusicPlaylist musicPlaylist;
    private MusicController musicController;
    private SectionsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private DownloadManager downloadManager;
    private InterstitialAd downloadInterstitial;
    private UpdateChecker updateChecker;
    // true lists the app's downloads, false every media file of the device
    private boolean downloadsMode = true;
    private SearchResultsAdapter resultsAdapter;
    /**
     * resultsAdapter and itemPosition belong to the download started last. setLoading,
     * onConversionAborted, onProgressChanged and the methods calling them read these fields, so
     * they require onItemDownloadStart to have run first.
     */
    private int itemPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        musicPlaylist = new MusicPlaylist(this);

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addPage(SearchFragment.newInstance(), getString(R.string.search));
        pagerAdapter.addPage(DownloadsFragment.newInstance(), getString(R.string.downloads));
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        ((TextView) findViewById(R.id.edittext_search)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, not only search, switches to the search page and runs the
                // query there; returning true marks the action as handled.
                viewPager.setCurrentItem(SEARCH_PAGE);
                pagerAdapter.getFragment(SEARCH_PAGE).search(v.getText().toString());
                return true;
            }
        });

        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        // The sheet starts hidden and is expanded only when a download starts.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        musicController = new MusicController(this);
        musicController.setMediaPlayer(musicPlaylist);
        musicController.setAnchorView(viewPager);
        // The first listener moves forward in the playlist and the second moves back; each plays
        // the new file at once.
        musicController.setPrevNextListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicPlaylist.next();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicPlaylist.previous();
            }
        });

        // An ad object exists before the config arrives, so a download started early still passes
        // a non-null ad to showFormatsAfterAd. This first ad has no unit id and is never loaded.
        downloadInterstitial = new InterstitialAd(this);
        AppConfigHelper.loadConfig(this, new AppConfigHelper.ConfigCallback() {
            @Override
            public void onSuccess() {
                // The unit id can be set only once on an ad, so each loaded config gets a new one.
                downloadInterstitial = new InterstitialAd(MainActivity.this);
                downloadInterstitial.setAdUnitId(Config.fromSP(MainActivity.this).getInterstitialAdClick().getUnitId());
                downloadInterstitial.loadAd(new AdRequest.Builder().build());
            }
        });
        // Cleanup, the token request and the update checker are set up on every creation,
        // including when a configuration change recreates the activity.
        new CleanupFilesTask(this).execute();
        loadToken();
        updateChecker = new UpdateChecker(this);
    }

    // Error reports carry this token (AppConfigHelper.getToken)
    private void loadToken() {
        new AsyncHttpClient().get(ApiUrls.getTokenUrl(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset and replaces any earlier
                // token; a failure stores nothing, so a previous token stays.
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                        .putString("CurrentToken", new String(responseBody)).apply();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The checker runs only while the activity is in the foreground; onPause stops it again.
        updateChecker.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateChecker.stop();
    }

    public boolean isDownloadEnabled() {
        // Downloading is allowed only for a user that AppConfigHelper reports as special.
        return AppConfigHelper.isSpecialUser(this);
    }

    public boolean isDownloadsMode() {
        return downloadsMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_MEDIA_MODE, Menu.NONE, R.string.show_all_media);
        menu.add(Menu.NONE, MENU_CONTACT, Menu.NONE, R.string.contact_us);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_MEDIA_MODE) {
            // Flipping the mode retitles the item to offer the other mode, then jumps to the
            // downloads page and reloads its mp3 list.
            downloadsMode = !downloadsMode;
            item.setTitle(downloadsMode ? R.string.show_all_media : R.string.show_downloads);
            viewPager.setCurrentItem(DOWNLOADS_PAGE);
            pagerAdapter.getFragment(DOWNLOADS_PAGE).selectType("mp3");
            return true;
        } else if (item.getItemId() == MENU_CONTACT) {
            startActivity(new Intent(this, ContactActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemDownloadStart(SearchedItem item, DonutProgress donutProgress, int position, SearchResultsAdapter resultsAdapter, ProgressBar progressBar) {
        this.resultsAdapter = resultsAdapter;
        itemPosition = position;
        // The sheet's progress bar is made visible and the sheet expanded before the controller is
        // handed the interstitial through showFormatsAfterAd.
        findViewById(R.id.progressbar_bottom_sheet).setVisibility(View.VISIBLE);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        new DownloadController(this, item, downloadManager, donutProgress, this).showFormatsAfterAd(downloadInterstitial);
    }

    @Override
    public void setLoading(boolean flag) {
        // Sets the loading flag of the remembered row and redraws only that row.
        resultsAdapter.setItemLoading(itemPosition, flag);
        resultsAdapter.notifyItemChanged(itemPosition);
    }

    @Override
    public void setConverting(boolean flag) {
        // Converting is shown exactly as loading is.
        setLoading(flag);
    }

    @Override
    public void showError(String message) {
        // A null or empty message skips the toast; the row is reset either way.
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        onConversionAborted();
    }

    @Override
    public void onConversionAborted() {
        // Clears the row's loading flag and tells the search fragment the item is no longer
        // toggled on.
        resultsAdapter.setItemLoading(itemPosition, false);
        pagerAdapter.getFragment(SEARCH_PAGE).onItemToggled(itemPosition, false);
    }

    @Override
    public void onProgressChanged() {
        resultsAdapter.notifyItemChanged(itemPosition);
    }

    @Override
    public void onItemUpdated(SearchedItem item) {
        // This uses the item's own position, not itemPosition, to mark it toggled on after the
        // adapter takes its download id.
        resultsAdapter.updateDownloadId(item);
        pagerAdapter.getFragment(SEARCH_PAGE).onItemToggled(item.getPosition(), true);
    }

    @Override
    public void onDownloadFinished(SearchedItem item, YoutubeStream stream) {
        // The id 0 is never stored, because save leaves the id to the table's AUTOINCREMENT. The
        // downloads page then shows the files of the finished stream's extension.
        new ExistingFileChecker(this).save(new DownloadedFile(0, item.getTitle(), stream.getExtension(),
                item.getVideoID(), item.getThumbURL(), item.getFullPath()));
        pagerAdapter.getFragment(SEARCH_PAGE).onItemToggled(item.getPosition(), false);
        pagerAdapter.getFragment(DOWNLOADS_PAGE).selectType(stream.getExtension());
    }

    @Override
    public void onDownloadedFileClick(DownloadedFile file, int adapterPosition) {
        // MP3 files play in the in-app playlist, which adds the file if its path is new. Any other
        // type opens PlayVideoActivity with the path as the "extraLink" extra.
        if (file.isMP3()) {
            musicPlaylist.play(file);
            musicController.show(0);
        } else {
            Intent intent = new Intent(this, PlayVideoActivity.class);
            intent.putExtra("extraLink", file.getPath());
            startActivity(intent);
        }
    }

    @Override
    public boolean onDownloadedFileLongClick(final DownloadedFile model, LinearLayout llFile) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_file) + " " + model.getTitleWithExtension())
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the file from disk and drops every row with its path. It then
                        // reloads the list of the file's kind: mp3, or mp4 for any other type.
                        new File(model.getPath()).delete();
                        new ExistingFileChecker(MainActivity.this).removeFile(model);
                        pagerAdapter.getFragment(DOWNLOADS_PAGE).selectType(model.isMP3() ? "mp3" : "mp4");
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
        return true;
    }

    @Override
    public void onListRefresh() {
        musicController.hide();
    }

    @Override
    public void onItemClick(SearchedItem videoModel) {
        // Clicking a result removes its DownloadManager entry by id and toggles the item off on
        // the search page.
        downloadManager.remove(videoModel.getDownloadId());
        pagerAdapter.getFragment(SEARCH_PAGE).onItemToggled(videoModel.getPosition(), false);
    }
}
