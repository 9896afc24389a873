/*
 * Fills a list with exactly three option rows, each an icon and a label, while the items behind
 * the rows come from the YoutubeStream list given to the constructor. getView reuses the holder
 * stored in a recycled row's tag, and getItem and getOption both return the stream at the row's
 * position.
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

public class FormatOptionsAdapter
  extends ArrayAdapter
{
  /**
   * Row i shows icons[i] with labels[i], so optionLabels needs at least three entries or getView
   * throws ArrayIndexOutOfBoundsException.
   */
  private int[] icons = { R.drawable.ic_play_circle_outline_black_24dp, R.drawable.ic_content_copy_black_24dp, R.drawable.ic_share_36dp };
  private String[] labels = { "Play", "Copy link", "Share" };
  
  public FormatOptionsAdapter(Context context, int resource, ArrayList<YoutubeStream> streams, String[] optionLabels)
  {
    super(context, resource, streams);
    // The default labels are always replaced by the labels passed in.
    labels = optionLabels;
  }
  
  @Override
  public int getCount()
  {
    // The row count comes from the icon array, not from the streams. The stream list therefore
    // needs at least three entries for getOption to return one for every row.
    return icons.length;
  }
  
  public YoutubeStream getOption(int position)
  {
    // super.getItem returns an Object here, so the cast assumes the list passed in held
    // YoutubeStream values.
    return (YoutubeStream)super.getItem(position);
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder holder;
    if (convertView == null)
    {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.fake_item, parent, false);
      holder = new ViewHolder();
      holder.label = ((TextView)convertView.findViewById(R.id.textview_fake_format));
      holder.icon = ((ImageView)convertView.findViewById(R.id.imageview_fake_icon));
      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder)convertView.getTag();
    }
    Drawable drawable = ContextCompat.getDrawable(getContext(), icons[position]);
    holder.icon.setImageDrawable(drawable);
    holder.label.setText(labels[position]);
    return convertView;
  }
  
  @Override
  public Object getItem(int position)
  {
    return getOption(position);
  }
  
  private static class ViewHolder
  {
    private ImageView icon;
    private TextView label;
  }
}
