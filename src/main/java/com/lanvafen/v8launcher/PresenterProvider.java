package com.lanvafen.v8launcher;

/**
 * Provides {@link BasePresenter}s by id. Implemented by activities whose
 * fragments look up their presenter.
 */
public interface PresenterProvider {
    <T extends BasePresenter<?>> T getPresenter(int presenterId);
}
