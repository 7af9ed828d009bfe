package pt.aldalor.backend.services;

/**
 * Receives the answer of a BackOffice request. What a response means is told by each
 * BackOffice method: for the sync requests null is success and "error" a failure.
 */
public interface Listener<T> {
    void onResponse(T response);
}
