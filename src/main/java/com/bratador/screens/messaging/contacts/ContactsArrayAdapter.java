/*
 * Binds each ConnectedUser to a row of the list_item_with_image layout, with the user's image in
 * the ImageView and the name in the TextView. Rows are reused when the ListView passes back a
 * convertView, so both views are set again on every call.
 */
package com.bratador.screens.messaging.contacts;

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
import com.bratador.models.ConnectedUser;

import java.util.List;

public class ContactsArrayAdapter extends ArrayAdapter<ConnectedUser>{

  public ContactsArrayAdapter(Context context, List<ConnectedUser> contacts) {
    super(context, R.layout.list_item_with_image, contacts);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_with_image, parent, false);
    }

    ConnectedUser user = getItem(position);
    ImageView iv = (ImageView) convertView.findViewById(R.id.list_item_with_image_imageView_image);
    ImageLoader imageLoader = ImageLoader.getInstance();
    // The shared ImageLoader singleton fetches user.image into the row asynchronously, with
    // display options sized to the small profile-image width in pixels.
    imageLoader.displayImage(user.image, iv, App.getDisplayImageOptions(getContext(), getContext().getResources().getDimensionPixelSize(R.dimen.profile_image_small_width)));

    TextView name = (TextView) convertView.findViewById(R.id.list_item_with_image_textView_text);
    name.setText(user.name);

    return convertView;
  }
}
