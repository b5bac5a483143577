package com.lanvafen.v8launcher;

/**
 * Marker type of the presenters a {@link PresenterProvider} hands out; V is the view it drives.
 */
public interface BasePresenter<V> {
}
