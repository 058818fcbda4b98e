/*
 * Entry point that rejects a null view and wraps a compound button as a Boolean Observable of its
 * checked state.
 */
package app.rxbinding;

import static com.jakewharton.rxbinding.internal.Preconditions.checkNotNull;

import android.widget.CompoundButton;

import rx.Observable;

public final class RxCompoundButton {

    public static Observable<Boolean> checkedChanges(CompoundButton view) {
        checkNotNull(view, "view == null");
        return Observable.create(new CheckedChangeOnSubscribe(view));
    }
}
