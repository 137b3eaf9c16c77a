package androidx.appcompat.widget;

import android.content.Context;

/**
 * Stand-in for the support-library SearchView under the names the app uses: it is the platform
 * SearchView, with setQuery as b0 and the query listener as m_2.
 */
public class SearchView extends android.widget.SearchView {

  /** Query listener: a is the text-change call, b the submit call. */
  public interface m_2 {
    boolean a(String newText);

    boolean b(String query);
  }

  public SearchView(Context context) {
    super(context);
  }

  public void b0(CharSequence query, boolean submit) {
    setQuery(query, submit);
  }

  public void setOnQueryTextListener(final m_2 listener) {
    setOnQueryTextListener(new OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        return listener.b(query);
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        return listener.a(newText);
      }
    });
  }
}
