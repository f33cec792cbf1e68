/*
 * Edit field that caps its total character count at getConstraintLength. It rebuilds its single
 * constraint each time an input connection is created and toasts a formatted resource message when
 * an insertion would pass the limit.
 */
package cn.m4399.operate.aga.anti.constraint;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.ResourceHelper2;

public class IdCardEditText extends ConstraintEditText {

  public IdCardEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Only this constructor sets the input type to plain text; the two-argument one goes through
    // the base class constructors and keeps the inherited input type.
    setInputType(InputType.TYPE_CLASS_TEXT);
  }

  public IdCardEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private InputConstraint[] createConstraints() {
    return new InputConstraint[] { new InputConstraint() {
      @Override
      public String getErrorMessage(Editable beforeInput, int position,
          String adding) {
        int max = getConstraintLength();

        // Adds the current length to the insertion length. For example, with max 10, 9 characters
        // present and 2 added, the sum is 11, so the message is returned. A max of zero or less
        // disables the check.
        if (max > 0 && (beforeInput.length() + adding.length()) > max) {
          return ResourceHelper2.formatString(
              ResourceHelper2.getString("m4399_ope_bind_id_card_max"),
              new Object[] { String.valueOf(max) });
        }

        return "";
      }
    } };
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    setConstraints(createConstraints());
    return super.onCreateInputConnection(outAttrs);
  }
}
