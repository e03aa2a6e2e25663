package com.calldorado.manual_search;

/**
 * Handed in by the host app to follow a manual search.
 */
public interface CDOSearchProcessListener {
    /**
     * errorCode is a code such as "ERROR_INVALID_PHONE_NUMBER", not text for the user.
     */
    void onSearchFailed(String errorCode);
}
