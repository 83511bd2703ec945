/*
 * UploadRunner calls onTransfer to make one transfer attempt for an item.
 */
package org.alretor.android.yandexphotos.api;

public interface TransferCallback {

    void onTransfer(TransferInfo transferInfo);
}
