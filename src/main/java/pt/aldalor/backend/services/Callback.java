package pt.aldalor.backend.services;

/**
 * Base of the BackOffice request callbacks.
 */
public abstract class Callback<T> implements retrofit2.Callback<T> {
}
