/*
 * Remplaçant (stand-in) de la classe XMLTree de la bibliothèque « xml » qu'AlriVel importe et
 * qu'aucun dépôt ne sert : un arbre d'éléments XML, avec seulement les membres qu'AlriVel appelle.
 */
package xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class XMLTree {
  public String tag;
  public String val;
  public XMLTree first_child;
  public XMLTree next_brother;
  String attributs;

  /**
   * Un noeud de nom tag et de texte val ; attributs est le texte des attributs tel qu'écrit
   * dans la balise (par exemple border="1"), ou null. Le noeud est ajouté au parent par addChild.
   */
  public XMLTree(XMLTree parent, String tag, String attributs, String val) {
    this.tag = tag;
    this.attributs = attributs;
    this.val = val;
  }

  /** Ajoute un fils après le dernier. */
  public void addChild(XMLTree fils) {
    if (first_child == null) {
      first_child = fils;
      return;
    }
    XMLTree dernier = first_child;
    while (dernier.next_brother != null)
      dernier = dernier.next_brother;
    dernier.next_brother = fils;
  }

  /**
   * Écrit l'arbre en texte XML dans le flux, dans l'encodage donné (UTF-8 si null), puis vide le
   * flux sans le fermer.
   */
  public void writeTree(OutputStream flux, String encodage) {
    if (encodage == null)
      encodage = "UTF-8";
    try {
      Writer w = new OutputStreamWriter(flux, encodage);
      w.write("<?xml version=\"1.0\" encoding=\"" + encodage + "\"?>\n");
      ecrire(w);
      w.flush();
    } catch (IOException e) {
      System.err.println("writeTree: " + e.getMessage());
    }
  }

  private void ecrire(Writer w) throws IOException {
    w.write("<" + tag + (attributs == null ? "" : " " + attributs) + ">");
    if (val != null)
      w.write(echapper(val));
    if (first_child != null) {
      w.write("\n");
      for (XMLTree fils = first_child; fils != null; fils = fils.next_brother)
        fils.ecrire(w);
    }
    w.write("</" + tag + ">\n");
  }

  private static String echapper(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
