package res;

import com.mimeno.utarot.R;

/**
 * String arrays. Each field holds the R constant of the resource it names.
 */
public abstract class StringArrays {

  public static int cardTitles = R.array.suit_titles;
  public static int cardDescriptions = R.array.suit_descriptions;
  public static int searchStopWords = R.array.search_stop_words;

}
