// Stand-in for material-intro-screen 0.0.5's agency.tango.materialintroscreen.animations.IViewTranslation
// (not served by Maven Central): moves or fades a view for a paging offset between 0 and 1.
package agency.tango.materialintroscreen.animations;

import android.view.View;

public interface IViewTranslation {
    void translate(View view, float percentage);
}
