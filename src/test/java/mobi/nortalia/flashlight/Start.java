package mobi.nortalia.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The app's start in its host, Robolectric, which stands in for a device with a rear camera and
 * its flash: the launcher activity of the manifest opens, the system binds its service
 * (robolectric.bindRealServices), and the screen's views are printed: each view's id,
 * visibility, text or image.
 */
public class Start extends AppHost {

    @Test
    public void printTheMainScreen() throws Exception {
        addCamera("0");
        // The content root holds the activity's own layout.
        print(start().findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // getResourceEntryName throws for NO_ID, so views without an id print only their class.
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        // INVISIBLE is the only other visibility value.
        line.append(view.getVisibility() == View.VISIBLE ? " visible"
                : view.getVisibility() == View.GONE ? " gone" : " invisible");
        if (view instanceof TextView) {
            line.append(" text=\"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // The id is 0 when the drawable was not made from a resource, and prints as "?".
            line.append(" image=").append(res > 0 ? view.getResources().getResourceEntryName(res) : "?");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
