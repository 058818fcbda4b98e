/*
 * Turns a text view's edits into a stream of change events: subscribing adds a watcher, emits the
 * current text at once, then one event per change.
 */
package app.rxbinding;

import static com.jakewharton.rxbinding.internal.Preconditions.checkUiThread;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.android.MainThreadSubscription;

final class TextViewOnSubscribe implements Observable.OnSubscribe<TextChangeEvent> {
   final TextView view;

   TextViewOnSubscribe(TextView view) {
      this.view = view;
   }

   @Override public void call(final Subscriber<? super TextChangeEvent> subscriber) {
      checkUiThread();
      // Only onTextChanged emits; the before and after callbacks stay empty because the event
      // already carries start, before and count.
      final TextWatcher watcher = new TextWatcher() {
         @Override public void afterTextChanged(Editable s) {
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!subscriber.isUnsubscribed()) {
               subscriber.onNext(TextChangeEvent.create(view, s, start, before, count));
            }
         }
      };
      // The watcher is added, not set, so several subscribers can watch one view side by side, and
      // each removes only its own.
      view.addTextChangedListener(watcher);

      subscriber.add(new MainThreadSubscription() {
         @Override protected void onUnsubscribe() {
            view.removeTextChangedListener(watcher);
         }
      });

      // Emit initial value.
      subscriber.onNext(TextChangeEvent.create(view, view.getText(), 0, 0, 0));
   }
}
