/*
 * Remplaçant (stand-in) de la classe Parser_XML de la bibliothèque « xml » qu'AlriVel importe et
 * qu'aucun dépôt ne sert : lit un document XML avec l'analyseur du JDK et en remplit un XMLTree.
 */
package xml;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Parser_XML {
  private final URL url;
  private final PrintStream messages;
  private final XMLTree racine;

  /** racine reçoit l'élément racine du document lu à l'adresse url ; les erreurs vont sur messages. */
  public Parser_XML(URL url, PrintStream messages, XMLTree racine) {
    this.url = url;
    this.messages = messages;
    this.racine = racine;
  }

  /**
   * Lit le document ; niveau n'est pas utilisé par ce remplaçant. En cas d'erreur de lecture ou d'analyse, racine reste telle qu'elle était.
   */
  public void parse(int niveau) {
    Element element;
    try (InputStream flux = url.openStream()) {
      element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(flux).getDocumentElement();
    } catch (Exception e) {
      messages.println("Parser_XML: " + url + ": " + e);
      return;
    }
    remplir(racine, element);
  }

  /** Donne au noeud le nom et le texte de l'élément, et ses éléments fils dans l'ordre. */
  private void remplir(XMLTree noeud, Element element) {
    noeud.tag = element.getTagName();
    StringBuilder texte = new StringBuilder();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        XMLTree fils = new XMLTree(noeud, null, null, "");
        remplir(fils, (Element) n);
        noeud.addChild(fils);
      } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        texte.append(n.getNodeValue());
      }
    }
    noeud.val = texte.toString().trim();
  }
}
