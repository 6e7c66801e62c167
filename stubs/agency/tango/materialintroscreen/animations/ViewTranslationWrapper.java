// Stand-in for material-intro-screen 0.0.5's agency.tango.materialintroscreen.animations.ViewTranslationWrapper
// (not served by Maven Central): holds the translation applied to one view of the intro while the first
// slide is paged away.
package agency.tango.materialintroscreen.animations;

import android.view.View;

public class ViewTranslationWrapper {
    private final View view;
    private IViewTranslation enterTranslation;

    public ViewTranslationWrapper(View view) {
        this.view = view;
    }

    public ViewTranslationWrapper setEnterTranslation(IViewTranslation enterTranslation) {
        this.enterTranslation = enterTranslation;
        return this;
    }

    public void enterTranslate(float percentage) {
        if (enterTranslation != null) {
            enterTranslation.translate(view, percentage);
        }
    }
}
