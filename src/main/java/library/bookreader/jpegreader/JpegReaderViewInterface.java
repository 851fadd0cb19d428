/*
 * Page navigation, layout queries and a show/hide call for a page-viewing component.
 */
package library.bookreader.jpegreader;

public interface JpegReaderViewInterface {
    void goToPage(int nSeachPage);

    void flipFirst();

    void flipLast();

    void flipNext();

    void flipPrev();

    boolean isTwoPage();

    boolean isSinglePageInLandscape();

    int getCurrentPage();

    void showHide(boolean isShow);
}
