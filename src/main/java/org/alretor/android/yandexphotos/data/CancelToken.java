/*
 * A one-way cancel flag: cancel sets it and nothing clears it, so each operation needs its own
 * token.
 */
package org.alretor.android.yandexphotos.data;

public final class CancelToken
{
    private boolean cancelled = false;

    public final void cancel()
    {
        this.cancelled = true;
    }

    public final boolean isCancelled()
    {
        return cancelled;
    }
}
