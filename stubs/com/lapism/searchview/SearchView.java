// Stand-in for lapism SearchView 4.x's com.lapism.searchview.SearchView (not served by Maven Central):
// a search bar (navigation icon + text field) above a list that shows the adapter it is given. Typing
// reaches OnQueryTextListener.onQueryTextChange, the IME action reaches onQueryTextSubmit, and the
// navigation icon reaches OnMenuClickListener.onMenuClick.
package com.lapism.searchview;

import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchView extends LinearLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface OnMenuClickListener {
        void onMenuClick();
    }

    private final ImageView navigationView;
    private final EditText editText;
    private final RecyclerView recyclerView;
    private OnQueryTextListener queryTextListener;
    private OnMenuClickListener menuClickListener;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        navigationView = new ImageView(context);
        navigationView.setPadding(pad, pad, pad, pad);
        navigationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuClickListener != null) {
                    menuClickListener.onMenuClick();
                } else {
                    editText.requestFocus();
                }
            }
        });
        bar.addView(navigationView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 || editText.hasFocus()) {
                    recyclerView.setVisibility(VISIBLE);
                }
                if (queryTextListener != null) {
                    queryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (queryTextListener != null) {
                    queryTextListener.onQueryTextSubmit(v.getText().toString());
                }
                return true;
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    recyclerView.setVisibility(VISIBLE);
                }
            }
        });
        bar.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setVisibility(GONE);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setNavigationIcon(int resource) {
        navigationView.setImageResource(resource);
    }

    public void setArrowOnly(boolean animate) {
        // The animate argument is ignored in this stub: the back arrow is set at once, where the
        // library animates the icon into an arrow.
        navigationView.setImageDrawable(AppCompatResources.getDrawable(getContext(),
                android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material));
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        menuClickListener = listener;
    }

    public void setTextOnly(CharSequence text) {
        editText.setText(text);
        editText.setSelection(editText.length());
    }

    // This stand-in has one look: no menu-item variant, no shadow overlay and no voice button.
    public void setVersion(int version) {
    }

    public void setShadow(boolean shadow) {
    }

    public void setVoice(boolean voice) {
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    public void close(boolean animate) {
        // The animate argument is ignored here: the list is hidden at once, with no close
        // animation.
        recyclerView.setVisibility(GONE);
        clearFocus();
    }

    public void removeFocus() {
        recyclerView.setVisibility(GONE);
        clearFocus();
    }

    @Override
    public void clearFocus() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        editText.clearFocus();
        super.clearFocus();
    }
}
