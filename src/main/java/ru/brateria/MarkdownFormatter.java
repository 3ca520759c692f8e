/*
 * Turns lightweight markdown into a styled SpannableStringBuilder one line at a time: list markers
 * are rewritten, each inline markup run is replaced by its inner text carrying spans, and web and
 * e-mail links are made clickable at the end.
 */
package ru.brateria;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.util.Linkify;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MarkdownFormatter {
  /**
   * Alternatives are tried left to right, so ** is matched before * and __ before _, and a single
   * * or _ must not be followed by a space. The content groups are 2, 5, 8, 11, 14 and 17, and
   * each is lazy, so the nearest closing marker wins.
   */
  private static final Pattern INLINE = Pattern.compile("(\\*\\*)(.+?)(\\*\\*)|(\\*)(?![ ])(.+?)(\\*)|(__)(.+?)(__)|(_)(?![ ])(.+?)(_)|(~~)(.+?)(~~)|(`)(.+?)(`)");

  private MarkdownFormatter() {}

  public static SpannableStringBuilder formatMarkdown(int codeColor, String sourceInput) {
    // Turns CRLF and lone CR into LF; split with limit -1 keeps trailing empty lines, and a
    // newline is added back between lines but not after the last one.
    String source = sourceInput.replace("\r\n", "\n").replace("\r", "\n");
    SpannableStringBuilder output = new SpannableStringBuilder();
    String[] lines = source.split("\n", -1);
    for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
      String raw = lines[lineIndex];
      String content = raw;
      // A leading "- " or "* " becomes a bullet, and this check runs before inline matching so the
      // star is not read as italic.
      if (raw.length() >= 2 && (raw.startsWith("- ") || raw.startsWith("* "))) {
        output.append("• ");
        content = raw.substring(2);
      } else if (raw.length() >= 3 && raw.matches("^\\d+\\.\\s.*")) {
        output.append(raw.replaceFirst("^(\\d+)\\.\\s", "$1. "));
        content = "";
      }

      Matcher matcher = INLINE.matcher(content);
      int position = 0;
      while (matcher.find()) {
        // Plain text between matches is copied unchanged; for example "a **b** c" yields "a ",
        // then a bold "b", then " c".
        if (matcher.start() > position) output.append(content, position, matcher.start());
        String value;
        CharacterStyle[] styles;
        if (matcher.group(2) != null) { value = matcher.group(2); styles = new CharacterStyle[] { new StyleSpan(Typeface.BOLD) }; }
        else if (matcher.group(5) != null) { value = matcher.group(5); styles = new CharacterStyle[] { new StyleSpan(Typeface.ITALIC) }; }
        else if (matcher.group(8) != null) { value = matcher.group(8); styles = new CharacterStyle[] { new StyleSpan(Typeface.BOLD) }; }
        else if (matcher.group(11) != null) { value = matcher.group(11); styles = new CharacterStyle[] { new StyleSpan(Typeface.ITALIC) }; }
        else if (matcher.group(14) != null) { value = matcher.group(14); styles = new CharacterStyle[] { new StrikethroughSpan() }; }
        else { value = matcher.group(17) == null ? "" : matcher.group(17); styles = new CharacterStyle[] { new TypefaceSpan("monospace"), new ForegroundColorSpan(codeColor) }; }
        int start = output.length();
        output.append(value);
        // EXCLUSIVE_EXCLUSIVE stops text appended later from picking up the span.
        for (CharacterStyle style : styles) output.setSpan(style, start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        position = matcher.end();
      }
      if (position < content.length()) output.append(content, position, content.length());
      if (lineIndex < lines.length - 1) output.append('\n');
    }
    // Runs once over the finished text, so links inside styled runs are found as well.
    Linkify.addLinks(output, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
    return output;
  }
}
