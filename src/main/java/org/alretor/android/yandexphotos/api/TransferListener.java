package org.alretor.android.yandexphotos.api;

/**
 * Events sent by TransferQueue; the runner also calls the queue's own onTransferStop when it exits.
 */
public interface TransferListener {
    void onUpdate(TransferInfo item);
    void onTransferStart();
    void onTransferStop();
}
