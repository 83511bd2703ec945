package org.alretor.android.yandexphotos;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a gallery item's image and title views in its tag.
 */
final class GalleryViewHolder {

    ImageView image;
    TextView title;

}
