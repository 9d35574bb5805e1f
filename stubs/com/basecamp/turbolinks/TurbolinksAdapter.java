/*
 * Stand-in for the Turbolinks Android library's TurbolinksAdapter, which no reachable registry
 * serves: the callbacks through which a TurbolinksSession hands its page's events to the screen.
 */
package com.basecamp.turbolinks;

public interface TurbolinksAdapter {
    void onPageFinished();

    void onReceivedError(int errorCode);

    void pageInvalidated();

    void requestFailedWithStatusCode(int statusCode);

    void visitCompleted();

    void visitProposedToLocationWithAction(String location, String action);
}
