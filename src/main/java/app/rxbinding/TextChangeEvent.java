/*
 * Immutable record of one text edit on a view: the new text, where the change began, how many
 * characters were replaced and how many were inserted.
 */
package app.rxbinding;

import android.widget.TextView;

import app.binding.view.ViewBindingBase;

public final class TextChangeEvent extends ViewBindingBase<TextView> {

   private TextChangeEvent(TextView view, CharSequence text, int start, int before, int count) {
      super(view);
      this.text = text;
      this.start = start;
      this.before = before;
      this.count = count;
   }

   private final CharSequence text;
   private final int start;
   private final int before;
   private final int count;

   public static TextChangeEvent create(TextView view, CharSequence text, int start, int before, int count) {
      return new TextChangeEvent(view, text, start, before, count);
   }

   /**
    * Views compare by identity, not equals, so two events match only when they come from the same
    * view object; text must be non-null, or this throws.
    */
   @Override public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof TextChangeEvent)) return false;
      TextChangeEvent other = (TextChangeEvent) o;
      return other.view() == view()
              && text.equals(other.text)
              && start == other.start
              && before == other.before
              && count == other.count;
   }

   @Override public int hashCode() {
      int result = 17;
      // Folds each field in with the common 17 and 37 scheme; int overflow just wraps, which is
      // harmless for a hash.
      result = result * 37 + view().hashCode();
      result = result * 37 + text.hashCode();
      result = result * 37 + start;
      result = result * 37 + before;
      result = result * 37 + count;
      return result;
   }

   @Override public String toString() {
      return "TextViewTextChangeEvent{"
              + "text=" + text
              + ", start=" + start
              + ", before=" + before
              + ", count=" + count
              + ", view=" + view()
              + '}';
   }

}
