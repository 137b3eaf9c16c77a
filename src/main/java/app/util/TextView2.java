package app.util;

import android.content.Context;
import android.widget.TextView;

/**
 * The TextView that card texts are shown in; subclasses may measure it their own way.
 */
public class TextView2 extends TextView {

  public TextView2(Context context) {
    super(context);
  }
}
