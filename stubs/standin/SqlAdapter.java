// Stand-in for the Oracle SQL parser: adapts the text of a statement to H2 for the Oracle syntax
// H2 lacks, and nothing more. Attribute paths x.col.attr[.attr] and f(...).attr become a call of
// an attribute function (STANDIN.ATTR_NUM/_STR/_ARR/_OBJ, chosen by the last attribute's name),
// TABLE(expr) in FROM becomes expr, and SYS. before a package is dropped.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SqlAdapter {
  /** Attributes whose values are numbers, arrays or objects; any other attribute is a string. */
  private static final Set<String> NUM_ATTRS = new HashSet<String>(Arrays.asList(
    "SDO_GTYPE", "SDO_SRID", "X", "Y", "Z", "PC_ID", "PC_TOT_DIMENSIONS", "TIN_ID",
    "TIN_TOT_DIMENSIONS", "RASTERTYPE", "RASTERID", "ROW_DIM_SIZE", "COLUMN_DIM_SIZE"));
  private static final Set<String> ARR_ATTRS = new HashSet<String>(Arrays.asList(
    "SDO_ELEM_INFO", "SDO_ORDINATES"));
  private static final Set<String> OBJ_ATTRS = new HashSet<String>(Arrays.asList(
    "SDO_POINT", "PC_EXTENT", "TIN_EXTENT", "SPATIALEXTENT", "METADATA"));

  /** A lexical token: kind W word, Q quoted identifier, S string, N number, B blank, P punctuation. */
  static class Tok {
    final char m_kind;
    final String m_text;

    Tok(char kind, String text) {
      m_kind = kind;
      m_text = text;
    }

    boolean isName() {
      return m_kind == 'W' || m_kind == 'Q';
    }

    boolean is(String text) {
      return m_text.equalsIgnoreCase(text) && m_kind != 'S' && m_kind != 'Q';
    }

    /** The identifier as the database stores it: unquoted names upper-cased. */
    String name() {
      return m_kind == 'Q' ? m_text.substring(1, m_text.length() - 1).replace("\"\"", "\"")
                           : m_text.toUpperCase();
    }
  }

  public static String adapt(String sql) {
    return translate(group(tokenize(sql), new int[] { 0 }));
  }

  static List<Tok> tokenize(String s) {
    List<Tok> toks = new ArrayList<Tok>();
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      int j = i + 1;
      char kind;
      if (Character.isWhitespace(c)) {
        kind = 'B';
        while (j < s.length() && Character.isWhitespace(s.charAt(j)))
          j++;
      } else if (c == '-' && s.startsWith("--", i)) {
        kind = 'B';
        while (j < s.length() && s.charAt(j) != '\n')
          j++;
      } else if (c == '\'' || c == '"') {
        kind = c == '\'' ? 'S' : 'Q';
        while (j < s.length() && (s.charAt(j) != c || (j + 1 < s.length() && s.charAt(j + 1) == c)))
          j += s.charAt(j) == c ? 2 : 1;
        j = Math.min(j + 1, s.length());
      } else if (Character.isLetter(c) || c == '_') {
        kind = 'W';
        while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_$#".indexOf(s.charAt(j)) >= 0))
          j++;
      } else if (Character.isDigit(c)) {
        kind = 'N';
        while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.'
               || ((s.charAt(j) == 'E' || s.charAt(j) == 'e') && j + 1 < s.length()
                   && (Character.isDigit(s.charAt(j + 1)) || s.charAt(j + 1) == '-' || s.charAt(j + 1) == '+'))))
          j += (s.charAt(j) == 'E' || s.charAt(j) == 'e') ? 2 : 1;
      } else {
        kind = 'P';
        if (c == ':' && j < s.length() && s.charAt(j) == '=')
          j++;
      }
      toks.add(new Tok(kind, s.substring(i, j)));
      i = j;
    }
    return toks;
  }

  /** Nests the tokens: each parenthesised part becomes a List (without its parentheses). */
  static List<Object> group(List<Tok> toks, int[] pos) {
    List<Object> seq = new ArrayList<Object>();
    while (pos[0] < toks.size()) {
      Tok t = toks.get(pos[0]++);
      if (t.m_kind == 'P' && t.m_text.equals("("))
        seq.add(group(toks, pos));
      else if (t.m_kind == 'P' && t.m_text.equals(")"))
        return seq;
      else
        seq.add(t);
    }
    return seq;
  }

  @SuppressWarnings("unchecked")
  static String translate(List<Object> seq) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < seq.size(); i++) {
      Object o = seq.get(i);
      if (o instanceof List) {
        out.append('(').append(translate((List<Object>) o)).append(')');
        continue;
      }
      Tok t = (Tok) o;
      if (!t.isName()) {
        out.append(t.m_text);
        continue;
      }
      // a chain of names a.b.c
      List<Tok> parts = new ArrayList<Tok>();
      parts.add(t);
      int j = i + 1;
      while (j + 1 < seq.size() && isDot(seq.get(j)) && seq.get(j + 1) instanceof Tok
             && ((Tok) seq.get(j + 1)).isName()) {
        parts.add((Tok) seq.get(j + 1));
        j += 2;
      }
      int k = j;
      while (k < seq.size() && seq.get(k) instanceof Tok && ((Tok) seq.get(k)).m_kind == 'B')
        k++;
      if (k < seq.size() && seq.get(k) instanceof List) {
        // a call f(...) or TABLE(expr)
        List<Object> args = (List<Object>) seq.get(k);
        if (parts.size() == 1 && t.is("TABLE") && afterFromItemStart(seq, i)) {
          out.append(translate(args));
          i = k;
          continue;
        }
        if (parts.size() == 3 && parts.get(0).is("SYS"))
          parts.remove(0);
        StringBuilder call = new StringBuilder(join(parts, 0, parts.size()));
        for (int b = j; b < k; b++)
          call.append(((Tok) seq.get(b)).m_text);
        call.append('(').append(translate(args)).append(')');
        List<Tok> attrs = new ArrayList<Tok>();
        int m = k + 1;
        while (m + 1 < seq.size() && isDot(seq.get(m)) && seq.get(m + 1) instanceof Tok
               && ((Tok) seq.get(m + 1)).isName()) {
          attrs.add((Tok) seq.get(m + 1));
          m += 2;
        }
        out.append(attrs.isEmpty() ? call.toString() : attributeCall(call.toString(), attrs));
        i = m - 1;
      } else if (parts.size() >= 3) {
        out.append(attributeCall(join(parts, 0, 2), parts.subList(2, parts.size())));
        i = j - 1;
      } else {
        out.append(join(parts, 0, parts.size()));
        i = j - 1;
      }
    }
    return out.toString();
  }

  private static boolean isDot(Object o) {
    return o instanceof Tok && ((Tok) o).m_kind == 'P' && ((Tok) o).m_text.equals(".");
  }

  /** True if the token before index i (blanks skipped) is FROM, JOIN or a comma. */
  private static boolean afterFromItemStart(List<Object> seq, int i) {
    for (int p = i - 1; p >= 0; p--) {
      Object o = seq.get(p);
      if (o instanceof Tok && ((Tok) o).m_kind == 'B')
        continue;
      return o instanceof Tok && (((Tok) o).is("FROM") || ((Tok) o).is("JOIN") || ((Tok) o).is(","));
    }
    return false;
  }

  private static String join(List<Tok> parts, int from, int to) {
    StringBuilder sb = new StringBuilder();
    for (int p = from; p < to; p++)
      sb.append(p > from ? "." : "").append(parts.get(p).m_text);
    return sb.toString();
  }

  private static String attributeCall(String expr, List<Tok> attrs) {
    String last = attrs.get(attrs.size() - 1).name();
    // The attribute function is picked only from the last attribute's name, so any attribute
    // missing from the three sets is read as a string, whereas Oracle takes an attribute's type
    // from its object type's declaration.
    String kind = NUM_ATTRS.contains(last) ? "NUM"
                : ARR_ATTRS.contains(last) ? "ARR"
                : OBJ_ATTRS.contains(last) ? "OBJ" : "STR";
    StringBuilder path = new StringBuilder();
    for (Tok a : attrs)
      path.append(path.length() > 0 ? "." : "").append(a.name());
    return "STANDIN.ATTR_" + kind + "(" + expr + ", '" + path.toString().replace("'", "''") + "')";
  }
}
