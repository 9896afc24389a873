/*
 * Callbacks from the search and downloaded-file lists to their host: starting a download of a
 * search result along with its row's adapter, position and progress views, clicks and long presses
 * on downloaded files, item clicks and list refresh.
 */
package com.jalriza.mp3.video.play.free.listeners;

import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jalriza.mp3.video.play.free.adapter.SearchResultsAdapter;
import com.jalriza.mp3.video.play.free.models.DownloadedFile;
import com.jalriza.mp3.video.play.free.models.SearchedItem;
import com.jalriza.mp3.video.play.free.utils.DonutProgress;

public interface ItemListener {
    void onItemDownloadStart(SearchedItem item, DonutProgress donutProgress, int position, SearchResultsAdapter resultsAdapter, ProgressBar progressBar);

    void onDownloadedFileClick(DownloadedFile file, int adapterPosition);

    boolean onDownloadedFileLongClick(DownloadedFile model, LinearLayout llFile);

    void onListRefresh();

    void onItemClick(SearchedItem videoModel);
}
