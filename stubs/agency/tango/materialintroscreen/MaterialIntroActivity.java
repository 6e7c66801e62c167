// Stand-in for material-intro-screen 0.0.5's agency.tango.materialintroscreen.MaterialIntroActivity (not
// served by Maven Central): pages through the slides added with addSlide, with a back and a next/finish
// button tinted in the slide's buttons colour; a slide's needed permissions are requested when it is
// shown; passing the last slide calls onFinish() and finishes the activity. Views are built in code.
package agency.tango.materialintroscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import agency.tango.materialintroscreen.animations.ViewTranslationWrapper;

public class MaterialIntroActivity extends AppCompatActivity {
    private static final int PAGER_ID = 0x00f1a7e1;

    private final List<SlideFragment> slides = new ArrayList<>();
    private ViewPager viewPager;
    private Button backButton;
    private Button nextButton;
    private LinearLayout buttonBar;
    private ViewTranslationWrapper backButtonTranslationWrapper;
    private boolean alphaExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        viewPager = new ViewPager(this);
        viewPager.setId(PAGER_ID);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        root.addView(viewPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        buttonBar = new LinearLayout(this);
        backButton = new Button(this);
        backButton.setText("\u2039");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() > 0) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            }
        });
        nextButton = new Button(this);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves on or finishes without checking whether the slide's needed permissions
                // were granted. The library's activity, by contrast, keeps the user on a slide
                // until its needed permissions are granted.
                if (viewPager.getCurrentItem() < slides.size() - 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                } else {
                    performFinish();
                }
            }
        });
        buttonBar.addView(backButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttonBar.addView(nextButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttonBar);
        setContentView(root);

        backButtonTranslationWrapper = new ViewTranslationWrapper(backButton);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                backButtonTranslationWrapper.enterTranslate(position == 0 ? positionOffset : 1f);
            }

            @Override
            public void onPageSelected(int position) {
                showSlide(position);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        backButtonTranslationWrapper.enterTranslate(0f);
        showSlide(viewPager.getCurrentItem());
    }

    private void showSlide(int position) {
        if (position >= slides.size()) {
            return;
        }
        SlideFragment slide = slides.get(position);
        int color = ContextCompat.getColor(this, slide.buttonsColor());
        buttonBar.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        backButton.setBackgroundColor(color);
        nextButton.setBackgroundColor(color);
        backButton.setTextColor(Color.WHITE);
        nextButton.setTextColor(Color.WHITE);
        nextButton.setText(position == slides.size() - 1 ? "\u2713" : "\u203a");
        slide.askForPermissions(this);
    }

    private void performFinish() {
        onFinish();
        finish();
        if (alphaExit) {
            overridePendingTransition(0, android.R.anim.fade_out);
        }
    }

    public void addSlide(SlideFragment slideFragment) {
        slides.add(slideFragment);
        viewPager.getAdapter().notifyDataSetChanged();
    }

    public void enableLastSlideAlphaExitTransition(boolean enableAlphaExitTransition) {
        alphaExit = enableAlphaExitTransition;
    }

    public ViewTranslationWrapper getBackButtonTranslationWrapper() {
        return backButtonTranslationWrapper;
    }

    // Called when the last slide is passed, just before the activity finishes.
    public void onFinish() {
    }
}
