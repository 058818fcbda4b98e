/*
 * Base for events that carry the view they came from.
 */
package app.binding.view;

import android.view.View;

public abstract class ViewBindingBase<T extends View> {

   private final T view;

   protected ViewBindingBase(T view) {
      this.view = view;
   }

   public T view() {
      return view;
   }
}
