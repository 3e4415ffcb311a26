// Stand-in part of Oracle's oracle.xml.parser.v2 (no counterpart there): wraps the JDK's DOM
// nodes in proxies implementing XMLDocument/XMLElement/XMLNode besides the node's own DOM
// interfaces; nodes, node lists and maps reached through them come back wrapped too. The XPath
// selection runs on javax.xml.xpath with the NSResolver as namespace context.
package oracle.xml.parser.v2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * In Oracle's XDK, XMLNode, XMLElement and XMLDocument are classes. In this stub they are
 * interfaces, implemented by a dynamic proxy around a JDK node, so getClass() on a handed-out node
 * names a proxy class rather than an XDK class.
 */
final class DomWrapper implements InvocationHandler {
  private static final String KEY = DomWrapper.class.getName();
  private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

  private final Object m_target;

  private DomWrapper(Object target) {
    m_target = target;
  }

  /** The wrapped form of a DOM node, node list or node map; anything else unchanged. */
  static Object wrap(Object o) {
    if (o instanceof Node) {
      Node node = (Node) o;
      if (Proxy.isProxyClass(node.getClass()) && Proxy.getInvocationHandler(node) instanceof DomWrapper)
        return node;
      // The proxy is cached in the node's user data under this class's name. Wrapping the same
      // node again therefore gives the same proxy, so == between nodes reached by different paths
      // still holds.
      Object proxy = node.getUserData(KEY);
      if (proxy == null) {
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        interfaces.add(node instanceof Document ? XMLDocument.class
                       : node instanceof Element ? XMLElement.class : XMLNode.class);
        addDomInterfaces(node.getClass(), interfaces);
        proxy = newProxy(node, interfaces.toArray(new Class<?>[0]));
        node.setUserData(KEY, proxy, null);
      }
      return proxy;
    }
    if (o instanceof NodeList)
      return newProxy(o, new Class<?>[] { NodeList.class });
    if (o instanceof NamedNodeMap)
      return newProxy(o, new Class<?>[] { NamedNodeMap.class });
    return o;
  }

  private static Object newProxy(Object target, Class<?>[] interfaces) {
    return Proxy.newProxyInstance(DomWrapper.class.getClassLoader(), interfaces, new DomWrapper(target));
  }

  private static void addDomInterfaces(Class<?> c, Set<Class<?>> interfaces) {
    for (; c != null; c = c.getSuperclass())
      for (Class<?> i : c.getInterfaces()) {
        if ("org.w3c.dom".equals(i.getPackageName()))
          interfaces.add(i);
        addDomInterfaces(i, interfaces);
      }
  }

  private static Object unwrap(Object o) {
    if (o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof DomWrapper)
      return ((DomWrapper) Proxy.getInvocationHandler(o)).m_target;
    return o;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if (method.getDeclaringClass() == XMLNode.class) {
      String xpath = (String) args[0];
      NSResolver resolver = args.length > 1 ? (NSResolver) args[1] : null;
      if (method.getName().equals("selectNodes"))
        return wrap(evaluate(xpath, resolver, XPathConstants.NODESET));
      return wrap(evaluate(xpath, resolver, XPathConstants.NODE));
    }
    if (args != null)
      for (int i = 0; i < args.length; i++)
        args[i] = unwrap(args[i]);
    try {
      return wrap(method.invoke(m_target, args));
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  private Object evaluate(String xpath, final NSResolver resolver, QName type) throws XSLException {
    XPath engine;
    synchronized (XPATH_FACTORY) {
      engine = XPATH_FACTORY.newXPath();
    }
    if (resolver != null)
      engine.setNamespaceContext(new NamespaceContext() {
        public String getNamespaceURI(String prefix) {
          String uri = resolver.resolveNamespacePrefix(prefix);
          return uri == null ? XMLConstants.NULL_NS_URI : uri;
        }

        public String getPrefix(String uri) {
          return null;
        }

        public Iterator<String> getPrefixes(String uri) {
          return Collections.emptyIterator();
        }
      });
    try {
      return engine.evaluate(xpath, m_target, type);
    } catch (XPathExpressionException e) {
      throw new XSLException(e);
    }
  }
}
