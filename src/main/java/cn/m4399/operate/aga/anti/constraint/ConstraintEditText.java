/*
 * Runs every piece of text headed into the field through a list of InputConstraint objects and
 * drops it when one of them returns a non-empty error message, after showing that message as a
 * toast. Typed and IME text reaches the check through ConstraintInputConnection.commitText, and a
 * context-menu paste is checked in onTextContextMenuItem against the clipboard's first item. The
 * wrapping connection is only created when constraints are set at the moment the IME connects, so
 * setConstraints must be called before that. Subclasses do this inside onCreateInputConnection.
 */
package cn.m4399.operate.aga.anti.constraint;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.AppNavigator;

public class ConstraintEditText extends EditText implements TextView.OnEditorActionListener {

  /**
   * Set by setConstraints and may be null, in which case neither commit nor paste is checked.
   */
  private InputConstraint[] constraints;
  /**
   * Limit read by the subclass constraints; zero, the default, makes them apply no limit.
   */
  private int constraintLength;

  public ConstraintEditText(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.editTextStyle);
  }

  public ConstraintEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setOnEditorActionListener(this);
  }

  /**
   * @param input 即将要输入到 EditText 的字符串
   */
  private boolean checkConstraints(CharSequence input) {
    // Each constraint sees the text before the insertion and the cursor position. Because the
    // default accepts returns true, every constraint's message is consulted in order, and the
    // first non-empty one rejects the input.
    final Editable before = getText();

    final int position = getSelectionStart();

    // Iterated without a null check; both callers confirm constraints is non-null before reaching
    // here.
    for (InputConstraint constraint : constraints) {
      if (constraint.accepts(before, position, input.toString())) {
        String errorMessage = constraint.getErrorMessage(before, position, input.toString());

        if (!TextUtils.isEmpty(errorMessage)) {
          AppNavigator.showToastText(errorMessage);
          return false;
        }
      }
    }

    return true;
  }

  @Nullable
  private String getCopied() {
    ClipboardManager manager = (ClipboardManager) OperateSdk2.getAppContext()
        .getSystemService(Context.CLIPBOARD_SERVICE);

    if (manager != null && manager.getPrimaryClip() != null) {
      // Only the first clip item is read, and an item with no text yields null, so that paste goes
      // ahead unchecked.
      CharSequence text = manager.getPrimaryClip().getItemAt(0).getText();
      return text != null ? text.toString() : null;
    }

    return null;
  }

  public int getConstraintLength() {
    return constraintLength;
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    final InputConnection conn = super.onCreateInputConnection(outAttrs);
    // Consider null is valid.
    return (constraints != null && constraints.length > 0) ? new ConstraintInputConnection(conn,
        true) : conn;
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Returning false leaves the action to the default editor handling.
    return false;
  }

  @Override
  public boolean onTextContextMenuItem(int id) {
    if (id == android.R.id.paste) {
      String copied = getCopied();

      if (constraints != null && !TextUtils.isEmpty(copied)) {
        // Returning true reports the menu item as handled, so the rejected paste never reaches the
        // superclass.
        if (!checkConstraints(copied))
          return true;
      }
    }

    return super.onTextContextMenuItem(id);
  }

  /**
   * 设置约束字符串长度
   *
   * @param length
   */
  public void setConstraintLength(final int length) {
    this.constraintLength = length;
  }

  public void setConstraints(InputConstraint... constraints) {
    this.constraints = constraints;
  }

  private class ConstraintInputConnection extends InputConnectionWrapper implements
      InputConnection // Used for adding special characters individually, IME
  // editing, long pressing to input.
  {

    ConstraintInputConnection(InputConnection target, boolean mutable) {
      super(target, mutable);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
      // Short-circuits, so rejected text is never passed on and the commit reports false.
      return checkConstraints(text) && super.commitText(text, newCursorPosition);
    }
  }
}
