package app.network;

/**
 * Whether a failed request may be tried again; made by PayloadResponses.
 */
public final class PayloadResponse
{
    public final boolean retry;

    PayloadResponse(final boolean retry)
    {
        this.retry = retry;
    }
}
