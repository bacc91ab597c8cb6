/*
 * Binds each Message to an onetoone_list_item row with the author's profile image, the message
 * text, and an author line of the form "author @ elapsed time". Elapsed time is measured against
 * the server time given at construction, so every row in one adapter shares the same reference
 * instant.
 */
package com.bratador.screens.messaging.onetoone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bratador.app.App;
import com.bratador.app.TimeStampFormatter;
import com.bratador.models.Message;

import java.util.List;

import org.joda.time.DateTime;

public class OneToOneConversationArrayAdapter extends ArrayAdapter<Message> {

  /**
   * The server's current time for the response this list came from. It is fixed for the adapter's
   * lifetime, so elapsed strings change only when a new adapter is built.
   */
  private final DateTime mServerTime;

  public OneToOneConversationArrayAdapter(Context context, List<Message> messages, DateTime serverTime) {
    super(context, R.layout.onetoone_list_item, messages);
    mServerTime = serverTime;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.onetoone_list_item, parent, false);
    }

    Message item = getItem(position);

    ImageView iv = (ImageView) convertView.findViewById(R.id.messages_onetoone_list_item_imageview);
    ImageLoader imageLoader = ImageLoader.getInstance();
    imageLoader.displayImage(item.profileImage, iv, App.getDisplayImageOptions(getContext(), getContext().getResources().getDimensionPixelSize(R.dimen.profile_image_small_width)));

    TextView text = (TextView) convertView.findViewById(R.id.messages_onetoone_list_item_text);
    text.setText(item.text);

    TextView authorLine = (TextView) convertView.findViewById(R.id.messages_onetoone_list_item_authorline);
    // TimeStampFormatter turns the gap between the message's creation time and mServerTime into a
    // readable elapsed string.
    String dateString = TimeStampFormatter.getTimeElapsedString(getContext(), item.getCreatedDateTime(), mServerTime);
    authorLine.setText(item.author + " @ " + dateString);

    return convertView;
  }
}
