/*
 * Turns a compound button's checked state into an Observable: subscribing installs a listener,
 * emits the current state at once, then each later change.
 */
package app.rxbinding;

import static com.jakewharton.rxbinding.internal.Preconditions.checkUiThread;

import android.widget.CompoundButton;

import rx.Observable;
import rx.Subscriber;
import rx.android.MainThreadSubscription;

final class CheckedChangeOnSubscribe implements Observable.OnSubscribe<Boolean> {
   final CompoundButton button;

   public CheckedChangeOnSubscribe(CompoundButton button) {
      this.button = button;
   }

   @Override public void call(final Subscriber<? super Boolean> subscriber) {
      // Listener setup and removal must run on the main thread, so this fails fast elsewhere.
      checkUiThread();
      final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
         @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
            if (!subscriber.isUnsubscribed()) {
               subscriber.onNext(checked);
            }
         }
      };
      // Setting replaces any listener already on the button, so only the latest subscriber gets
      // changes.
      button.setOnCheckedChangeListener(listener);

      // Clearing the listener on unsubscribe releases the subscriber.
      subscriber.add(new MainThreadSubscription() {
         @Override protected void onUnsubscribe() {
            button.setOnCheckedChangeListener(null);
         }
      });

      // Emit initial value.
      subscriber.onNext(button.isChecked());
   }
}
