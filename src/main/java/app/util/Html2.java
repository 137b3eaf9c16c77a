/*
 * Rewrites the HTML before parsing: the centered div becomes its inline-style form, and each sized
 * <font> becomes a private <fsN> tag holding the size in percent. android.text.Html then parses
 * the result and calls back a tag handler. That handler turns each <fsN>...</fsN> pair into a
 * RelativeSizeSpan and hands every other tag it is given to the caller's handler.
 */
package app.util;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import org.xml.sax.XMLReader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML to styled text, as android.text.Html does it, plus what card texts use on top:
 * font sizes (<font size="5">, <font size="85%">) and <div align="center">.
 */
public abstract class Html2 {

  public interface ImageGetter {
    Drawable getDrawable(String source);
  }

  public interface TagHandler {
    void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader);
  }

  // HTML font sizes 1..7; 3 is the normal size.
  private static final float[] SIZES = {0.6f, 0.8f, 1f, 1.2f, 1.5f, 2f, 3f};
  /**
   * Non-greedy and DOTALL, so one match runs from a sized <font> to the first </font> after it,
   * across line breaks; group 2 is "%" for a percent size and empty for an HTML size.
   */
  private static final Pattern FONT_SIZE = Pattern.compile("<font size=\"(\\d+)(%?)\">(.*?)</font>", Pattern.DOTALL);

  /**
   * A sized font becomes a tag <fsN>, N the size in percent, that the tag handler below turns
   * into a RelativeSizeSpan. Tags it does not know go on to tagHandler. options is not used.
   */
  public static Spanned fromHtml(String html, final ImageGetter imageGetter, Object options, final TagHandler tagHandler) {
    html = html.replace("<div align=\"center\">", "<div style=\"text-align:center\">");
    Matcher m = FONT_SIZE.matcher(html);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      int v = Integer.parseInt(m.group(1));
      // HTML sizes are clamped to 1..7 and looked up, e.g. size="5" gives 100 * 1.5 = 150 and
      // size="9" gives 300; a percent size is used as written, so 85% gives 85.
      int percent = m.group(2).isEmpty() ? (int) (100 * SIZES[Math.max(1, Math.min(7, v)) - 1]) : v;
      // quoteReplacement keeps any '$' or '\' in the card text literal instead of letting them be
      // read as group references.
      m.appendReplacement(sb, Matcher.quoteReplacement("<fs" + percent + ">" + m.group(3) + "</fs" + percent + ">"));
    }
    m.appendTail(sb);

    Html.ImageGetter getter = imageGetter == null ? null : new Html.ImageGetter() {
      @Override
      public Drawable getDrawable(String source) {
        return imageGetter.getDrawable(source);
      }
    };
    return Html.fromHtml(sb.toString(), getter, new Html.TagHandler() {
      @Override
      public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.startsWith("fs")) {
          if (opening) {
            // A zero-length mark records where the sized text starts; as a mark it stays at that
            // offset while the text inside the tag is appended after it.
            output.setSpan(new SizeMark(), output.length(), output.length(), Spannable.SPAN_MARK_MARK);
          } else {
            SizeMark[] marks = output.getSpans(0, output.length(), SizeMark.class);
            if (marks.length == 0) return;
            // The last mark returned is taken as the one this closing tag belongs to; a closing
            // tag with no mark left is ignored.
            SizeMark mark = marks[marks.length - 1];
            int start = output.getSpanStart(mark);
            output.removeSpan(mark);
            // The factor comes back from the tag name, e.g. fs150 gives 1.5.
            float size = Integer.parseInt(tag.substring(2)) / 100f;
            // A tag that enclosed no text gets no span.
            if (start < output.length()) {
              output.setSpan(new RelativeSizeSpan(size), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
          }
        } else if (tagHandler != null) {
          tagHandler.handleTag(opening, tag, output, xmlReader);
        }
      }
    });
  }

  private static class SizeMark {
  }
}
