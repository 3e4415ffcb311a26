// Stand-in for Oracle's oracle.xml.parser.v2.NSResolver: maps an XPath prefix to a namespace URI.
package oracle.xml.parser.v2;

public interface NSResolver {
  String resolveNamespacePrefix(String prefix);
}
