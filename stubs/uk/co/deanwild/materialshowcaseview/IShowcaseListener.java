/*
 * Stand-in for MaterialShowcaseView's listener (uk.co.deanwild:materialshowcaseview, which Maven
 * Central does not serve): only the calls the landscape organizer's speed dial makes.
 */
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
