/*
 * Shows a RecyclerView list of downloaded files, each row with the file's title and an icon chosen
 * by whether the file is an MP3. RecyclerView calls onCreateViewHolder, which inflates one row
 * layout for both view types, then onBindViewHolder, which casts the holder and fills it through
 * bindFile. Taps and long presses are forwarded to the ItemListener given to setListener. With no
 * listener, taps do nothing and long presses are consumed.
 */
package com.jalriza.mp3.video.play.free.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriza.mp3.video.play.free.R;
import com.jalriza.mp3.video.play.free.listeners.ItemListener;
import com.jalriza.mp3.video.play.free.models.DownloadedFile;

import java.util.ArrayList;

public class DownloadedFilesAdapter
  extends RecyclerView.Adapter
{
  private ItemListener listener;
  /**
   * Used only to load the row icons in bindFile.
   */
  private Context context;
  private ArrayList<DownloadedFile> files;
  
  public DownloadedFilesAdapter(ArrayList<DownloadedFile> fileList, Context context)
  {
    files = fileList;
    this.context = context;
  }
  
  public DownloadedViewHolder createFileHolder(ViewGroup parent, int viewType)
  {
    // attachToRoot is false because RecyclerView attaches the row itself; attaching here as well
    // would add the view twice.
    return new DownloadedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_downloaded, parent, false));
  }
  
  @Override
  public int getItemCount()
  {
    return files.size();
  }
  
  // 2 marks an MP3 file, 1 a video file
  @Override
  public int getItemViewType(int position)
  {
    if (files.get(position).isMP3()) {
      return 2;
    }
    return 1;
  }
  
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    bindFile((DownloadedViewHolder)holder, position);
  }
  
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    return createFileHolder(parent, viewType);
  }
  
  public void bindFile(final DownloadedViewHolder holder, final int position)
  {
    // The position is captured when the row is bound, so both handlers report the index the row
    // had at bind time.
    final DownloadedFile file = files.get(position);
    holder.filenameView.setText(file.getTitle());
    holder.rootView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (listener != null) {
          listener.onDownloadedFileClick(file, position);
        }
      }
    });
    holder.rootView.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View view)
      {
        // The position is stored on the file before the listener runs, so the listener can read
        // the index from the file itself.
        file.setPosition(position);
        // With no listener this returns true, which consumes the long press; otherwise the
        // listener's own answer decides.
        return listener == null || listener.onDownloadedFileLongClick(file, holder.linearLayout);
      }
    });
    // If loading the drawable runs out of memory, the stack trace is printed and the icon keeps
    // whatever a recycled row showed before.
    try
    {
      if (getItemViewType(position) == 2) {
        holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_music_file));
      } else {
        holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_video_file));
      }
    }
    catch (OutOfMemoryError e)
    {
      e.printStackTrace();
    }
  }
  
  public void setListener(ItemListener listener)
  {
    this.listener = listener;
  }
  
  /**
   * Looks up the row's views once, so binding does not call findViewById again for each item.
   */
  class DownloadedViewHolder
    extends RecyclerView.ViewHolder
  {
    final ImageView iconView;
    final TextView filenameView;
    final LinearLayout linearLayout;
    final View rootView;
    
    DownloadedViewHolder(View view)
    {
      super(view);
      rootView = view;
      linearLayout = ((LinearLayout)view.findViewById(R.id.downloaded_linear_layout));
      iconView = ((ImageView)view.findViewById(R.id.imageview_downloaded_icon));
      filenameView = ((TextView)view.findViewById(R.id.textview_filename));
    }
    
    @Override
    public String toString()
    {
      return super.toString() + " '" + filenameView.getText() + "'";
    }
  }
}
