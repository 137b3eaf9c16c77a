package res;

import com.mimeno.utarot.R;

/**
 * Dimensions. Each field holds the R constant of the resource it names.
 */
public abstract class Dimens {

  public static int deckThumbSize = R.dimen.deck_thumb_size;

}
