/*
 * RxFragment base class that adds a helper to hide the soft keyboard from a view's window.
 */
package com.weldezo.flow.base;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.trello.rxlifecycle.components.support.RxFragment;

public class BaseFragment extends RxFragment {

    public void hideKeyboard(View view, Context context) {

        // A null argument or a missing input service makes this a silent no-op.
        if (view == null || context == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm == null) return;
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
