package com.galnolor.mobile;

/**
 * Callbacks for viewPdf on page change and on load completion.
 */
public interface TermHostCallback2 {
    void onPageChanged(int nb, int pagesCount);
    void onLoadComplete(int axX);
}
