/*
 * Name field that caps input by a weighted length: characters inside the regex range count two and
 * all others count one, against a budget of twice getConstraintLength. Its constraint is recreated
 * on every input connection. A violation produces a formatted resource message carrying both the
 * character limit and the doubled budget.
 */
package cn.m4399.operate.aga.anti.constraint;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.ResourceHelper2;

public class RealNameEditText extends ConstraintEditText {

  private static final String chineseRegex = "[\u0391-\uffe5]";

  public RealNameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // 真实姓名输入框支持输入中文和字母
    setInputType(InputType.TYPE_CLASS_TEXT);
  }

  public RealNameEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * 为了限制中英文混输的长度，对输入的字符串长度进行重新计算，所以需要过滤
   *
   * @return 创建新的约束
   */
  private InputConstraint[] createConstraints() {
    return new InputConstraint[] { new InputConstraint() {
      @Override
      public String getErrorMessage(Editable beforeInput, int position,
          String adding) {
        int max = getConstraintLength();

        // For example, max 4 gives a budget of 8. One letter plus three in-range characters weighs
        // 7, and adding another in-range character makes 9, which fails.
        if (max > 0 && (byteLength(beforeInput.toString()) + byteLength(adding)) > 2
            * max) {
          return ResourceHelper2.formatString(
              ResourceHelper2.getString("m4399_ope_bind_id_real_name_max"),
              new Object[] { String.valueOf(max), String.valueOf(2 * max) });
        }

        return "";
      }
    } };
  }

  /**
   * 获取字符串的字节长度
   *
   * @return int
   */
  private static int byteLength(String string) {
    int bytes = 0;
    for (int i = 0; i < string.length(); i++) {
      // Weighs each UTF-16 char separately by matching a one-character substring against the
      // class.
      String temp = string.substring(i, i + 1);
      if (temp.matches(chineseRegex)) {
        bytes += 2;
      } else {
        bytes += 1;
      }
    }
    return bytes;
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    setConstraints(createConstraints());
    return super.onCreateInputConnection(outAttrs);
  }
}
