/*
 * Shows each YoutubeStream as a row with its quality text and an icon picked from its file
 * extension. getView reuses the holder kept in a recycled row's tag and inflates a new row only
 * when none is given.
 */
package com.jalriza.mp3.video.play.free.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriza.mp3.video.play.free.R;
import com.jalriza.mp3.video.play.free.models.YoutubeStream;

import java.util.ArrayList;

public class VideoFormatAdapter
  extends ArrayAdapter<YoutubeStream>
{
  /**
   * Each getView call overwrites this field, so it always refers to the holder of the row bound
   * most recently.
   */
  private FormatViewHolder holder;
  
  public VideoFormatAdapter(Context context, int resource, ArrayList<YoutubeStream> streams)
  {
    super(context, resource, streams);
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    if (convertView == null)
    {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_video_format, parent, false);
      holder = new FormatViewHolder();
      holder.label = ((TextView)convertView.findViewById(R.id.textview_video_format));
      holder.icon = ((ImageView)convertView.findViewById(R.id.imageview_video_format_icon));
      convertView.setTag(holder);
    }
    else
    {
      holder = (FormatViewHolder)convertView.getTag();
    }
    // A null stream leaves the row's text and icon as a recycled view last showed them.
    YoutubeStream stream = getItem(position);
    if (stream != null)
    {
      holder.label.setText(stream.getQuality());
      // Used for any extension not matched below; for example "flv" keeps this drawable, while
      // "webm" replaces it with ic_webm.
      Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_mp4_old);
      try
      {
        // A null extension makes the string switch throw NullPointerException. The catch below
        // swallows it, and the icon then stays as the recycled row had it.
        switch (stream.getExtension())
        {
          case "mp3":
            drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_mp3);
            break;
          case "3gpp":
            drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_3gpp);
            break;
          case "mp4":
            drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_video);
            break;
          case "webm":
            drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_webm);
            break;
          default:
            break;
        }
        holder.icon.setImageDrawable(drawable);
      }
      catch (OutOfMemoryError | Exception e) {}
    }
    return convertView;
  }
  
  private static class FormatViewHolder
  {
    private ImageView icon;
    private TextView label;
  }
}
