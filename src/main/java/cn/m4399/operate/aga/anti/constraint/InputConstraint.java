/*
 * Base for edit-field rules: a non-empty message from getErrorMessage rejects the pending
 * insertion.
 */
package cn.m4399.operate.aga.anti.constraint;

import android.text.Editable;

abstract public class InputConstraint {
  protected abstract String getErrorMessage(Editable beforeInput, int position,
      String wantToAdd);

  boolean accepts(Editable beforeInput, int position, String wantToAdd) {
    return true;
  }
}
