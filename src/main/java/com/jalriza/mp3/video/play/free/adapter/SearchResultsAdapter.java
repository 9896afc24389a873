/*
 * Backs a RecyclerView of search results mixed with native ads. Each entry is either a
 * NativeExpressAdView, shown inside an ad container row, or a SearchedItem, shown as a card with a
 * thumbnail, title, download ring and loading spinner. getItemViewType picks the row kind from the
 * entry's class, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it.
 * setItemDownloading, setItemLoading and updateDownloadId change entries in place, and rows show
 * those changes only once the adapter is notified and the row is bound again.
 */
package com.jalriza.mp3.video.play.free.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.jalriza.mp3.video.play.free.R;
import com.jalriza.mp3.video.play.free.listeners.ItemListener;
import com.jalriza.mp3.video.play.free.models.SearchedItem;
import com.jalriza.mp3.video.play.free.utils.DonutProgress;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchResultsAdapter
  extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  private ItemListener listener;
  /**
   * Holds only NativeExpressAdView and SearchedItem entries; any other type fails the casts in
   * onBindViewHolder.
   */
  private ArrayList<Object> items;
  
  public SearchResultsAdapter(ArrayList<Object> itemList)
  {
    items = itemList;
  }
  
  @Override
  public int getItemCount()
  {
    return items.size();
  }
  
  // 1 marks a native ad, 2 a search result
  @Override
  public int getItemViewType(int position)
  {
    if ((items.get(position) instanceof NativeExpressAdView)) {
      return 1;
    }
    return 2;
  }
  
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
  {
    // The holder's class, set by the view type, picks the branch; ad rows fall through to the code
    // after this block.
    if ((holder instanceof SearchItemViewHolder))
    {
      final SearchItemViewHolder itemHolder = (SearchItemViewHolder)holder;
      final SearchedItem item = (SearchedItem)items.get(position);
      itemHolder.title.setText(item.getTitle());
      if (item.isDownloading())
      {
        // The progress ring shows only while a download is running; otherwise it is gone and takes
        // up no space.
        itemHolder.progress.setVisibility(View.VISIBLE);
        itemHolder.progress.setProgress(item.getDownloadProgress());
      }
      else
      {
        itemHolder.progress.setVisibility(View.GONE);
      }
      // The spinner is made invisible, not gone, so it keeps its space even when hidden.
      itemHolder.loading.setVisibility(item.isLoading() ? View.VISIBLE : View.INVISIBLE);
      // The spinner is tinted on every bind by multiplying its indeterminate drawable with the
      // primary color.
      itemHolder.loading.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(itemHolder.context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
      itemHolder.card.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          // The entry is read from the list at tap time, so an item replaced by setItemDownloading
          // or setItemLoading is the one passed on. The listener must already be set, because it
          // is called without a null check.
          listener.onItemDownloadStart((SearchedItem)items.get(position), itemHolder.progress, position, SearchResultsAdapter.this, itemHolder.loading);
        }
      });
      // Picasso loads the thumbnail in the background and places it into the ImageView when it
      // arrives.
      Picasso.with(itemHolder.context).load(item.getThumbURL()).into(itemHolder.thumb);
      if (item.isDownloading())
      {
        // Returning false leaves the long press unconsumed, so Android also runs the card's click
        // listener when the finger lifts.
        itemHolder.card.setOnLongClickListener(new View.OnLongClickListener()
        {
          @Override
          public boolean onLongClick(View view)
          {
            listener.onItemClick(item);
            return false;
          }
        });
      }
      else
      {
        // Rows are recycled, so the long-press listener is cleared here; otherwise a card for an
        // item that is not downloading would keep the listener of an earlier item.
        itemHolder.card.setOnLongClickListener(null);
      }
      return;
    }
    AdViewHolder adHolder = (AdViewHolder)holder;
    NativeExpressAdView adView = (NativeExpressAdView)items.get(position);
    ViewGroup container = (ViewGroup)adHolder.itemView;
    // A recycled container may still hold the ad it showed before; it is emptied so it shows only
    // this entry's ad.
    if (container.getChildCount() > 0) {
      container.removeAllViews();
    }
    // A view can have only one parent, and the ad may still sit in another row's container.
    // addView would throw IllegalStateException if the ad were not detached first.
    if (adView.getParent() != null) {
      ((ViewGroup)adView.getParent()).removeView(adView);
    }
    container.addView(adView);
  }
  
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    RecyclerView.ViewHolder holder;
    // Type 2 gets the search result card layout; every other type gets the ad container.
    if (viewType == 2) {
      holder = new SearchItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result, parent, false));
    } else {
      holder = new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.native_express_ad_container, parent, false));
    }
    return holder;
  }
  
  public void setItemDownloading(int position, boolean downloading)
  {
    // Positions at or past the end of the list are ignored.
    if ((items != null) && (position < items.size()))
    {
      SearchedItem item = (SearchedItem)items.get(position);
      // The value returned by setDownloading is stored back at that position, so the list holds
      // whatever that call returns.
      items.set(position, item.setDownloading(downloading));
    }
  }
  
  public void setItemLoading(int position, boolean loading)
  {
    if ((items != null) && (position < items.size())) {
      items.set(position, ((SearchedItem)items.get(position)).setLoading(loading));
    }
  }
  
  public void setListener(ItemListener listener)
  {
    this.listener = listener;
  }
  
  public void updateDownloadId(SearchedItem searchedItem)
  {
    if (searchedItem != null)
    {
      // indexOf matches using SearchedItem's equals and gives -1 when no entry matches, in which
      // case nothing changes.
      int index = items.indexOf(searchedItem);
      Log.e("ListIndex", "" + index);
      if ((index != -1) && (index < items.size())) {
        ((SearchedItem)items.get(index)).setDownloadId(searchedItem.getDownloadId());
      }
    }
  }
  
  public class AdViewHolder
    extends RecyclerView.ViewHolder
  {
    AdViewHolder(View view)
    {
      super(view);
    }
  }
  
  /**
   * Looks up the card's views and context once, for reuse each time the card is bound.
   */
  class SearchItemViewHolder
    extends RecyclerView.ViewHolder
  {
    private CardView card;
    private Context context;
    private DonutProgress progress;
    private ProgressBar loading;
    private ImageView thumb;
    private TextView title;
    
    SearchItemViewHolder(View view)
    {
      super(view);
      context = view.getContext();
      thumb = ((ImageView)view.findViewById(R.id.imageview_video_thumb));
      title = ((TextView)view.findViewById(R.id.textview_video_title));
      progress = ((DonutProgress)view.findViewById(R.id.donut_download_progress));
      card = ((CardView)view.findViewById(R.id.cardview_search_item));
      loading = ((ProgressBar)view.findViewById(R.id.progressbar_video));
    }
  }
}
