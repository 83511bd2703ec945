package org.alretor.android.yandexphotos;

import android.widget.ImageView;

/**
 * Caches a grid cell's single image view in the cell's tag.
 */
final class GridViewHolder {

    ImageView image;

}
