package res;

import com.mimeno.utarot.R;

/**
 * Drawables. Each field holds the R constant of the resource it names.
 */
public abstract class Drawables {

  public static int ic_folder = R.drawable.ic_folder;
  public static int selectedBackground = R.drawable.card_back_tint;
  public static int swipeHint = R.drawable.swipe_hint;
  public static int table_bg = R.drawable.table_bg;

}
