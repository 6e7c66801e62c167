// Stand-in for material-intro-screen 0.0.5's agency.tango.materialintroscreen.SlideFragment (not served
// by Maven Central): one intro slide (image, title, description on its background colour), built in code.
package agency.tango.materialintroscreen;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SlideFragment extends Fragment {
    private static final int PERMISSIONS_REQUEST_CODE = 15621;

    static SlideFragment createInstance(SlideFragmentBuilder builder) {
        Bundle args = new Bundle();
        args.putInt("background_color", builder.backgroundColor);
        args.putInt("buttons_color", builder.buttonsColor);
        args.putInt("image", builder.image);
        args.putString("title", builder.title);
        args.putString("description", builder.description);
        args.putStringArray("needed_permission", builder.neededPermissions);
        SlideFragment slide = new SlideFragment();
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundColor()));
        if (args.getInt("image") != 0) {
            ImageView image = new ImageView(getContext());
            image.setImageResource(args.getInt("image"));
            view.addView(image);
        }
        view.addView(text(args.getString("title"), 24));
        view.addView(text(args.getString("description"), 16));
        return view;
    }

    private TextView text(String s, int sp) {
        TextView t = new TextView(getContext());
        t.setText(s);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, sp, 0, 0);
        return t;
    }

    public int backgroundColor() {
        return getArguments().getInt("background_color");
    }

    public int buttonsColor() {
        return getArguments().getInt("buttons_color");
    }

    // Requests those of the slide's needed permissions that are not granted yet.
    void askForPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        String[] needed = getArguments().getStringArray("needed_permission");
        if (needed == null) {
            return;
        }
        for (String p : needed) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        }
    }
}
