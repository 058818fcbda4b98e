/*
 * Entry point that rejects a null view and wraps a text view's edits as an Observable of change
 * events.
 */
package app.rxbinding;

import static com.jakewharton.rxbinding.internal.Preconditions.checkNotNull;

import android.widget.TextView;

import rx.Observable;

public final class RxTextView {
    public static Observable<TextChangeEvent> textChangeEvents(TextView view) {
        checkNotNull(view, "view == null");
        return Observable.create(new TextViewOnSubscribe(view));
    }
}
