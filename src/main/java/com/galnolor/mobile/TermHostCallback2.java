/*
 * Callback used with a paged viewer. It receives the new page with the page count on each change,
 * and the page count once loading completes.
 */
package com.galnolor.mobile;

public interface TermHostCallback2 {
    void onPageChanged(int page, int pageCount);
    void onLoadComplete(int pageCount);
}
