package org.alretor.android.yandexphotos;

import android.widget.ImageView;

/**
 * Caches an upload gallery item's image view in the item's tag.
 */
final class UploadGalleryViewHolder {

    ImageView image;

}
