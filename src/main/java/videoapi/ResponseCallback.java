package videoapi;

/**
 * Result of an open API call whose reply data is needed; both methods run on the main thread.
 */
public interface ResponseCallback<T> {
    /**
     * Receives the reply parsed into the class given to OpenApiCall.post.
     */
    void onSuccess(T response);

    /** getMessage() is the server's message, shown to the user */
    void onError(Throwable throwable);
}
